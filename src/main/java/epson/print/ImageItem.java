/*
 * Holder for one grid cell: the thumbnail and path are fixed at construction, while the selection
 * mark can be changed in place, with nothing limiting it to 0 or 1.
 */
package epson.print;

import android.graphics.Bitmap;

/**
 * One image of the image grid: thumbnail, file path and selection mark (0 or 1).
 */
public class ImageItem {
	private final Bitmap bitmap;
	private int selected;
	private final String path;

	public ImageItem(Bitmap bitmap, int selected, String path) {
		this.bitmap = bitmap;
		this.selected = selected;
		this.path = path;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getPath() {
		return path;
	}

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}
}
