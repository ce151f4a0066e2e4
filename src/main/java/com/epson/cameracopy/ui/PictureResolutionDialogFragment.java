/*
 * Shows a single-choice dialog for the camera picture size, with an automatic entry in row 0 and
 * the camera's sizes in the rows after it, sorted by AreaComparator. newInstance stores the
 * current mode and size in the arguments, and onCreateDialog reads them to mark the current row. A
 * tap reports the choice to the host activity, which must implement OnItemSelectedListener, and
 * then closes the dialog. Rows and list indexes differ by MANUAL_SIZE_START_INDEX everywhere.
 */
package com.epson.cameracopy.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.epson.cameracopy.device.CameraPreviewControl;
import com.epson.mobilephone.cameracopy.R;

import java.util.Collections;
import java.util.List;

public class PictureResolutionDialogFragment extends DialogFragment {
    private static final String KEY_CAMERA_PICTURE_RESOLUTION_MODE = "picture_resolution_mode";
    private static final String KEY_CAMERA_PICTURE_SIZE = "picture_size";
    /**
     * Row offset of the first real size; the size at list index 2 is shown in row 3.
     */
    private static final int MANUAL_SIZE_START_INDEX = 1;

    private List<Point> mSizeList;

    /**
     * The size is stored as an {x, y} int array and left out when null, which later leaves the
     * auto row checked.
     */
    public static PictureResolutionDialogFragment newInstance(
            int cameraPictureResolutionMode, Point cameraPictureSize) {
        PictureResolutionDialogFragment frag = new PictureResolutionDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_CAMERA_PICTURE_RESOLUTION_MODE,
                cameraPictureResolutionMode);
        if (cameraPictureSize != null) {
            int[] argSize = new int[] { cameraPictureSize.x,
                    cameraPictureSize.y };
            args.putIntArray(KEY_CAMERA_PICTURE_SIZE, argSize);
        }
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        Point currentSize = null;
        int pictureResolutionMode = args
                .getInt(KEY_CAMERA_PICTURE_RESOLUTION_MODE);
        // mode 1: manual size
        if (pictureResolutionMode == CameraPreviewControl.PICTURE_RESOLUTION_MODE_MANUAL) {
            // A missing or too short array leaves currentSize null, so the auto row is checked.
            int[] sizeArray = args.getIntArray(KEY_CAMERA_PICTURE_SIZE);
            if (sizeArray != null && sizeArray.length >= 2) {
                currentSize = new Point(sizeArray[0], sizeArray[1]);
            }
        }

        mSizeList = getPictureSizeList();
        CharSequence[] resStrList = getPictureSizeStrList(mSizeList);
        if (resStrList == null) {
            return null;
        }

        // Both the adapter's check mark and the dialog's initial choice use this row; it is fixed
        // when the dialog is built.
        int position = getListPoisition(pictureResolutionMode, currentSize,
                mSizeList);
        MyAdapter myAdapter = new MyAdapter(getActivity(),
                R.layout.select_list_row, resStrList, position);
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle(R.string.picture_size).setSingleChoiceItems(myAdapter,
                position, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectListItem(which);
                        dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        // Touches outside the dialog do not close it, so the host only hears about a choice when a
        // row is tapped.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private List<Point> getPictureSizeList() {
        CameraPreviewControl cameraPreviewControl = CameraPreviewControl
                .getInstance(getActivity());
        // The camera control may report no sizes, and null is then passed on, which limits the
        // dialog to the auto row.
        List<Point> sizeList = cameraPreviewControl.getCameraPictureSizes();
        if (sizeList == null) {
            sizeList = null;
        } else {
            Collections.sort(sizeList, new AreaComparator());
        }
        return sizeList;
    }

    /**
     * Returns the auto row unless manual mode is set and the size is found in mSizeList. Point
     * compares by coordinates, so for a sorted list 640x480, 1280x720, 1920x1080 and current size
     * 1280x720, indexOf gives 1 and the row is 2.
     */
    private int getListPoisition(int pictureResolutionMode, Point currentSize,
            List<Point> sizeList) {
        int position = 0;
        if (pictureResolutionMode == CameraPreviewControl.PICTURE_RESOLUTION_MODE_MANUAL
                && currentSize != null) {
            int res = mSizeList.indexOf(currentSize);
            if (res >= 0) {
                position = res + MANUAL_SIZE_START_INDEX;
            }
        }
        return position;
    }

    private CharSequence[] getPictureSizeStrList(List<Point> sizeList) {
        int listSize = 0;
        if (sizeList != null) {
            listSize = sizeList.size();
        }
        // One slot more than the sizes, for the auto entry in row 0; with a null list the array
        // holds only that entry.
        CharSequence[] res = new String[listSize + MANUAL_SIZE_START_INDEX];
        res[0] = getActivity().getResources().getString(
                R.string.picture_size_auto);

        if (sizeList != null) {
            int idx = MANUAL_SIZE_START_INDEX;
            for (Point size : sizeList) {
                String str = CameraPreviewControl.getPictureSizeString(size.x,
                        size.y);
                res[idx] = str;
                idx++;
            }
        }
        return res;
    }

    interface OnItemSelectedListener {
        public void onItemSelected(boolean hasSizeList, int mode, Point size);
    }

    /**
     * Turns a tapped row into a report: with no size list any row reports false with mode -1, row
     * 0 reports auto mode, and other rows report manual mode with the size at row minus one. A row
     * past the list end reports nothing.
     */
    private void selectListItem(int num) {
        // The cast fails with ClassCastException if the host activity does not implement the
        // listener.
        OnItemSelectedListener onItemSelectedListener = (OnItemSelectedListener) getActivity();
        if (mSizeList == null) {
            onItemSelectedListener.onItemSelected(false, -1, null);
        } else if (num == 0) {
            onItemSelectedListener.onItemSelected(true, CameraPreviewControl.PICTURE_RESOLUTION_MODE_AUTO, null);
        } else {
            Point size;
            try {
                size = mSizeList.get(num - MANUAL_SIZE_START_INDEX);
            } catch (IndexOutOfBoundsException e) {
                return;
            }
            onItemSelectedListener.onItemSelected(true, CameraPreviewControl.PICTURE_RESOLUTION_MODE_MANUAL, size);
        }
    }

    /**
     * Draws each row with the size text and shows the current-choice mark only in the row given at
     * creation.
     */
    static class MyAdapter extends ArrayAdapter<CharSequence> {
        LayoutInflater mLayoutInflater;
        int mSelectNumber;

        public MyAdapter(Context context, int resource, CharSequence[] data,
                int selectNumber) {
            super(context, resource, data);

            mLayoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSelectNumber = selectNumber;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = mLayoutInflater.inflate(R.layout.select_list_row, parent,
                        false);
            }
            TextView textView = (TextView) row.findViewById(R.id.docsize_name);
            CharSequence str = getItem(position);
            textView.setText(str);

            ImageView imageView = (ImageView) row
                    .findViewById(R.id.current_docsize_image);
            // Recycled rows keep the visibility of their previous use, so it is set in both cases
            // every time.
            if (position != mSelectNumber) {
                imageView.setVisibility(View.INVISIBLE);
            } else {
                imageView.setVisibility(View.VISIBLE);
            }
            return row;
        }
    }
}
