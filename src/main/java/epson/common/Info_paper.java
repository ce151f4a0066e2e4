/*
 * Holds one paper's dimensions and margins as plain mutable values. The eight-argument constructor
 * fills every field and derives the bordered margins. The empty constructor leaves every value at
 * 0 until setters are called. Setters only store their value and recompute nothing.
 */
package epson.common;

/**
 * Size and printable areas of one paper, in dots at 360 dpi. The border sizes are the printable
 * area with margins; the borderless sizes are the area that runs past the paper edges by the
 * (negative) left and top margins.
 */
public class Info_paper {
    private int paper_width;
    private int paper_height;
    private int paper_width_boder;
    private int paper_height_boder;
    private int paper_width_boderless;
    private int paper_height_boderless;
    private int leftMargin;
    private int topMargin;
    private int leftMargin_border;
    private int topMargin_border;

    /**
     * All ten values start at 0, so a caller using this constructor must set the sizes and all
     * four margins itself.
     */
    public Info_paper() {
    }

    /**
     * The bordered margins are not given: the bordered area is taken as centred on the paper.
     */
    public Info_paper(int paper_width, int paper_height, int paper_width_boder, int paper_height_boder,
            int leftMargin, int topMargin, int paper_width_boderless, int paper_height_boderless) {
        this.paper_width = paper_width;
        this.paper_height = paper_height;
        this.paper_width_boder = paper_width_boder;
        this.paper_height_boder = paper_height_boder;
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.paper_width_boderless = paper_width_boderless;
        this.paper_height_boderless = paper_height_boderless;
        // Integer halves of the difference: width 2976 with a bordered width of 2856 gives 60. An
        // odd difference such as 121 also gives 60, dropping the half dot.
        this.leftMargin_border = (paper_width - paper_width_boder) / 2;
        this.topMargin_border = (paper_height - paper_height_boder) / 2;
    }

    public int getPaper_width() {
        return paper_width;
    }

    /**
     * Changing the paper size here does not update leftMargin_border or topMargin_border, so set
     * those as well.
     */
    public void setPaper_width(int paper_width) {
        this.paper_width = paper_width;
    }

    public int getPaper_height() {
        return paper_height;
    }

    public void setPaper_height(int paper_height) {
        this.paper_height = paper_height;
    }

    public int getPaper_width_boder() {
        return paper_width_boder;
    }

    public void setPaper_width_boder(int paper_width_boder) {
        this.paper_width_boder = paper_width_boder;
    }

    public int getPaper_height_boder() {
        return paper_height_boder;
    }

    public void setPaper_height_boder(int paper_height_boder) {
        this.paper_height_boder = paper_height_boder;
    }

    public int getPaper_width_boderless() {
        return paper_width_boderless;
    }

    public void setPaper_width_boderless(int paper_width_boderless) {
        this.paper_width_boderless = paper_width_boderless;
    }

    public int getPaper_height_boderless() {
        return paper_height_boderless;
    }

    public void setPaper_height_boderless(int paper_height_boderless) {
        this.paper_height_boderless = paper_height_boderless;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public void setLeftMargin(int leftMargin) {
        // leftMargin and topMargin go with the borderless sizes and are kept apart from the
        // bordered margins.
        this.leftMargin = leftMargin;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    public int getLeftMargin_border() {
        return leftMargin_border;
    }

    /**
     * Replaces the centred value that the eight-argument constructor derived.
     */
    public void setLeftMargin_border(int leftMargin_border) {
        this.leftMargin_border = leftMargin_border;
    }

    public int getTopMargin_border() {
        return topMargin_border;
    }

    public void setTopMargin_border(int topMargin_border) {
        this.topMargin_border = topMargin_border;
    }
}
