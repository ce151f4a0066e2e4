/*
 * Mutable per-picture record passed between the service and EPImageCreator; it has no behaviour of
 * its own.
 */
package epson.print;

/**
 * One picture of a print job: the file it is loaded from, the file it is rendered to and what
 * the service needs to render it (rotation, source size, paper orientation).
 */
public class EPImage {
    /** The picture as chosen (local file). */
    public String loadImageFileName;
    /** The rendered file the driver prints; null when rendering failed. */
    public String printImageFileName;
    /** Where EPImageCreator writes the rendered picture. */
    public String decodeImageFileName;
    /** Address of the picture for a web source. */
    public String webUrl;
    public boolean isPaperLandScape;
    /** Degrees clockwise, added up by the service. */
    public int rotate;
    /**
     * EPImageCreator takes the dimensions from the decoded bitmap, not from these two fields.
     */
    public int srcWidth;
    public int srcHeight;
}
