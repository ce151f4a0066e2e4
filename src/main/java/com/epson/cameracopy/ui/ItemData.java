/*
 * Row model for a folder list: a non-null name draws as a folder with its name, and a null name
 * draws as the parent-folder entry with empty text.
 */
package com.epson.cameracopy.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.epson.mobilephone.cameracopy.R;

/**
 * Represents a data item
 * 
 */
class ItemData {
    String mFileName = null;

    ItemData(String fileName) {
        if (fileName != null) {
            mFileName = new String(fileName);
        }
    }

    /**
     * Fills a row already inflated from a layout that holds file_item_image and file_item_text;
     * position and parent are not used.
     */
    public void DrawItem(int position, View convertView, ViewGroup parent) {
        ImageView imagetview = (ImageView) convertView.findViewById(R.id.file_item_image);
        TextView textview = (TextView) convertView.findViewById(R.id.file_item_text);
        if (mFileName != null) {
            imagetview.setImageResource(R.drawable.folder);
            textview.setText(mFileName);
        } else {
            // no name: parent folder entry
            imagetview.setImageResource(R.drawable.parent_folder);
            textview.setText("");
        }
    }
}
