/*
 * Stand-in for the remote print server client library (not part of the app; the real server
 * cannot be reached here). See EcClientLib.
 */
package epson.print.ecclient;

/** One paper size and its media types. */
public class EpsMediaSize {
    public int mMediaSizeID;
    public EpsMediaType[] mTypeList = new EpsMediaType[0];
}
