/*
 * Wraps an ArrayList; size and get pass straight through, so get throws for an index outside
 * 0..size-1.
 */
package epson.print;

import java.util.ArrayList;

/**
 * The pictures of one print job, in print order.
 */
public class EPImageList {
    private final ArrayList<EPImage> mList = new ArrayList<EPImage>();

    public int size() {
        return mList.size();
    }

    public EPImage get(int index) {
        return mList.get(index);
    }
}
