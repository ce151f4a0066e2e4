/*
 * Binds each FolderPhoto to an inflated grid cell, writing the folder name, its image count and up
 * to four thumbnails. updateBitmap is public so that thumbnails loaded later can be put into a
 * cell already on screen. getView uses the same method to fill the icons.
 */
package epson.print.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.epson.mobilephone.cameracopy.R;

import epson.print.Util.FolderPhoto;

import java.util.List;

/**
 * Cells of the photo folder grid: folder name, image count and up to four thumbnails.
 * Each cell's tag is the FolderPhoto it shows, so a loaded thumbnail finds its cell.
 */
public class ListAlbumAdapter extends BaseAdapter {
	/**
	 * Slot order of the thumbnails; bitmaps after the fourth are never shown.
	 */
	private static final int[] ICON_IDS = { R.id.imv_icon1, R.id.imv_icon2, R.id.imv_icon3, R.id.imv_icon4 };

	private final LayoutInflater mInflater;
	private final List<FolderPhoto> mList;

	public ListAlbumAdapter(Context context, List<FolderPhoto> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		// A reused cell keeps its inflated children, so only a new cell needs the layout.
		if (cell == null) {
			cell = mInflater.inflate(R.layout.list_album_item, parent, false);
		}
		FolderPhoto folder = mList.get(position);
		// Set on every bind, because a reused cell may have shown another folder.
		cell.setTag(folder);
		((TextView) cell.findViewById(R.id.tv_album_name)).setText(folder.getName());
		((TextView) cell.findViewById(R.id.tv_items_count)).setText(String.valueOf(folder.getCount()));
		updateBitmap(cell, folder);
		return cell;
	}

	/**
	 * Shows the folder's thumbnails in the cell; slots without one are left empty.
	 */
	public void updateBitmap(View cell, FolderPhoto folder) {
		Bitmap[] bitmaps = folder.getMb();
		for (int i = 0; i < ICON_IDS.length; i++) {
			ImageView icon = (ImageView) cell.findViewById(ICON_IDS[i]);
			// A null or shorter array leaves the remaining slots empty. For example, two bitmaps
			// fill slots 1 and 2 and clear slots 3 and 4.
			Bitmap bitmap = (bitmaps != null && i < bitmaps.length) ? bitmaps[i] : null;
			if (bitmap != null && !bitmap.isRecycled()) {
				icon.setImageBitmap(bitmap);
			} else {
				// Clearing is needed because a reused cell may still show another folder's
				// thumbnail.
				icon.setImageDrawable(null);
			}
		}
	}
}
