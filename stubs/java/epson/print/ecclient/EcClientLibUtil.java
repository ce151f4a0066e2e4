/*
 * Stand-in for the remote print server client library (not part of the app; the real server
 * cannot be reached here). See EcClientLib.
 */
package epson.print.ecclient;

/** String helpers for the remote print server's requests. */
public class EcClientLibUtil {

    /** The text as a JSON string literal (quotes and backslashes escaped); null stays null. */
    public static String quoteForJsonString(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** Reverse of quoteForJsonString. */
    static String unquote(String json) {
        if (json == null || json.length() < 2) {
            return null;
        }
        return json.substring(1, json.length() - 1).replaceAll("\\\\(.)", "$1");
    }

    /** The job name for a file: its name without folder; null when there is no file name. */
    public static String getCreateJobFileName(int sourceType, String filename) {
        if (filename == null || filename.isEmpty()) {
            return null;
        }
        return new java.io.File(filename).getName();
    }
}
