/*
 * Adapts a list of ItemData to rows inflated from file_select_row, and each item draws its own
 * row.
 */
package com.epson.cameracopy.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.epson.mobilephone.cameracopy.R;

import java.util.List;

/**
 * List adapter for displaying file list of directory.
 * 
 */
class ItemDataAdapter extends ArrayAdapter<ItemData> {
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    public ItemDataAdapter(Context context, int viewResourceId, List<ItemData> objects) {
        super(context, viewResourceId, objects);
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused; a new one is inflated only when none is offered. It is
            // inflated without a parent, so the root's layout parameters are not resolved against
            // the list.
            convertView = mLayoutInflater.inflate(R.layout.file_select_row, null);
        }

        ItemData item = getItem(position);
        // A null item leaves the row as handed in, so a recycled row keeps its previous content.
        if (item != null) {
            item.DrawItem(position, convertView, parent);
        }

        return convertView;
    }
}
