/*
 * Gives the image grid one ImageView per ImageItem, reusing recycled cells and sizing each to the
 * width and height last set. Each cell shows the item's bitmap unless it is missing or recycled,
 * and carries the item's path as its tag. A selected item gets a frame by padding the image inward
 * over a coloured background.
 */
package epson.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Square thumbnail cells of the image grid. A selected image gets a coloured frame.
 */
public class ViewImageAdapder extends BaseAdapter {
	/**
	 * Pixels of padding that let the background show around a selected image.
	 */
	private static final int FRAME_WIDTH = 4;

	private final Context mContext;
	private final List<ImageItem> mList;
	/**
	 * Defaults until setImageSize is called. New values apply only to cells bound afterwards, so
	 * cells already shown keep the old size until the grid redraws.
	 */
	private int mWidth = CommonDefine.ITEM_WIDTH;
	private int mHeight = CommonDefine.ITEM_HEIGHT;

	public ViewImageAdapder(Context context, List<ImageItem> list) {
		mContext = context;
		mList = list;
	}

	public void setImageSize(int width, int height) {
		mWidth = width;
		mHeight = height;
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
		ImageView view;
		// Only a cell this adapter made is reused, and its scale type is already set.
		if (convertView instanceof ImageView) {
			view = (ImageView) convertView;
		} else {
			view = new ImageView(mContext);
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		view.setLayoutParams(new AbsListView.LayoutParams(mWidth, mHeight));
		ImageItem item = mList.get(position);
		Bitmap bitmap = item.getBitmap();
		// A recycled bitmap cannot be drawn, so the cell is cleared instead.
		if (bitmap != null && !bitmap.isRecycled()) {
			view.setImageBitmap(bitmap);
		} else {
			view.setImageDrawable(null);
		}
		// Set on every bind, because a reused cell may have shown another item.
		view.setTag(item.getPath());
		if (item.getSelected() == 1) {
			view.setPadding(FRAME_WIDTH, FRAME_WIDTH, FRAME_WIDTH, FRAME_WIDTH);
			view.setBackgroundColor(Color.rgb(0x1E, 0x6E, 0xD2));
		} else {
			// Reset for unselected items, since a reused cell may still carry a frame from a
			// selected one.
			view.setPadding(0, 0, 0, 0);
			view.setBackgroundColor(Color.LTGRAY);
		}
		return view;
	}
}
