/*
 * Holds the arrays that the status and ink queries fill in place; the getters hand out the arrays
 * themselves, so writer and readers share the same storage.
 */
package epson.maintain;

/**
 * What the maintenance library reports about the printer. mStatus is filled by
 * escprLib.epsWrapperGetStatus ([0] printer status, [1] error code, [2] job continue); the ink
 * fields by escprLib.epsWrapperGetInkInfo: mInkNum cartridges, each with its colour code
 * (MediaInfo.ColorTable) and remaining level in percent.
 */
public class MaintainPrinterInfo {

    /**
     * Capacity of the colour and level arrays; only the first mInkNum entries hold data.
     */
    private static final int MAX_INK = 20;

    private int[] mStatus = new int[3];
    private int mInkNum;
    private int[] mColors = new int[MAX_INK];
    private int[] mRemaining = new int[MAX_INK];

    public int[] getMStatus() {
        return mStatus;
    }

    public int getMInkNum() {
        return mInkNum;
    }

    public int[] getMColors() {
        return mColors;
    }

    public int[] getMRemaining() {
        return mRemaining;
    }
}
