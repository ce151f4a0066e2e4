/*
 * Holds constants that the print code shares across classes.
 */
package epson.common;

/**
 * Constants shared by the print code.
 */
public class Constants {
    /**
     * Paper sizes; the ordinal of each name is its media size ID (MediaInfo.PaperSize).
     */
    public enum PaperName {
        /**
         * EPS_MSID_A4 is ID 0 and EPS_MSID_L is ID 15; inserting or reordering names changes every
         * later ID.
         */
        EPS_MSID_A4,
        EPS_MSID_LETTER,
        EPS_MSID_LEGAL,
        EPS_MSID_A5,
        EPS_MSID_A6,
        EPS_MSID_B5,
        EPS_MSID_EXECUTIVE,
        EPS_MSID_HALFLETTER,
        EPS_MSID_PANORAMIC,
        EPS_MSID_TRIM_4X6,
        EPS_MSID_4X6,
        EPS_MSID_5X8,
        EPS_MSID_8X10,
        EPS_MSID_10X15,
        EPS_MSID_200X300,
        EPS_MSID_L
    }
}
