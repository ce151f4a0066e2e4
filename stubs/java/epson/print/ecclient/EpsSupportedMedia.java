/*
 * Stand-in for the remote print server client library (not part of the app; the real server
 * cannot be reached here). See EcClientLib.
 */
package epson.print.ecclient;

/** What a remote printer supports. */
public class EpsSupportedMedia {
    public EpsMediaSize[] mSizeList = new EpsMediaSize[0];
    public int mJpegSizeLimit;
    public int mResolution;
}
