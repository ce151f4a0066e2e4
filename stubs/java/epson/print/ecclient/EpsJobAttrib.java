/*
 * Stand-in for the remote print server client library (not part of the app; the real server
 * cannot be reached here). See EcClientLib.
 */
package epson.print.ecclient;

/** Print settings of a remote job. */
public class EpsJobAttrib {
    public int mMediaSizeIdx;
    public int mMediaTypeIdx;
    public int mPrintLayout;
    public int mPrintQuality;
    public int mPaperSource;
    public int mColorMode;
    public int mBrightness;
    public int mContrast;
    public int mSaturation;
    public int mPrintDirection;
    public int mDuplex;
    public int mCopies;
}
