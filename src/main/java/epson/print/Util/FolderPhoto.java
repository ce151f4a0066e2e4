/*
 * Holds one folder's path, display name, image count and thumbnail bitmaps for the photo folder
 * grid. Equality and hash use the path only, so contains, indexOf or a hash lookup finds an entry
 * by folder whatever its count or thumbnails.
 */
package epson.print.Util;

import android.graphics.Bitmap;

/**
 * One image folder of the photo folder grid: its path, name, image count and preview thumbnails.
 * Two entries are equal when they name the same folder; the count plays no part.
 */
public class FolderPhoto {
	private int count;
	private final String folPath;
	private final String name;
	/**
	 * Null until setMb is called; the array is kept as given, not copied.
	 */
	private Bitmap[] mb;

	public FolderPhoto(int count, String folPath, String name) {
		this.count = count;
		this.folPath = folPath;
		this.name = name;
	}

	public String getFolPath() {
		return folPath;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public Bitmap[] getMb() {
		return mb;
	}

	public void setMb(Bitmap[] mb) {
		this.mb = mb;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FolderPhoto)) {
			return false;
		}
		String other = ((FolderPhoto) o).folPath;
		// Two entries with null paths count as equal, matching hashCode's 0 for a null path.
		return folPath == null ? other == null : folPath.equals(other);
	}

	@Override
	public int hashCode() {
		return folPath == null ? 0 : folPath.hashCode();
	}
}
