/*
 * Stand-in for the remote print server client library (not part of the app; the real server
 * cannot be reached here). See EcClientLib.
 */
package epson.print.ecclient;

/** One media type of a paper size, with bit masks of what it allows. */
public class EpsMediaType {
    public int mMediaTypeId;
    public int mLayout;
    public int mQuality;
    public int mPaperSource;
    public int mDuplex;
}
