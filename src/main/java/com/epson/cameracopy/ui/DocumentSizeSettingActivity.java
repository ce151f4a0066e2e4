/*
 * Shows the registered document sizes from RegistedDocumentSizeList and lets the user select,
 * edit, delete, add or reset them. Tapping a row stores its position in mSelectPos and opens an
 * action menu whose buttons act on that position. Edit and add hand a DocumentSizeInfo to
 * DocumentSizeEditActivity, which saves it itself, and onStart reloads the list so those changes
 * appear on return. Delete and reset first ask for confirmation through NotifyDialogFragment,
 * whose yes button calls doPositiveClick with the dialog's id.
 */
package com.epson.cameracopy.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.epson.cameracopy.printlayout.DocumentSizeInfo;
import com.epson.cameracopy.printlayout.RegistedDocumentSizeList;
import com.epson.mobilephone.cameracopy.R;

import java.util.Locale;

public class DocumentSizeSettingActivity extends FragmentActivity  implements View.OnClickListener  {

    private ListView  mListView ;
    private Button mSelect;
    private Button mEdit;
    private Button mDelete;
    private Button mAdd;
    private Button mClear;
    private Button mBack;

    /**
     * Position of the last tapped row, set on each tap. Select, edit and a confirmed delete all
     * read it.
     */
    private int     mSelectPos;
    private static final String KEY_SELECT_POS = "select_pos";

    /**
     * Ids carried in the confirmation dialog's arguments so that doPositiveClick can tell a delete
     * from a reset.
     */
    private int ID_DIALOG_DELETE   = 1;
    private int ID_DIALOG_RESET = 2;

    SelectListAdapter mSelectListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_size_setting);
        mListView = (ListView) findViewById(R.id.docsize_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSelectDocsizeList(mSelectListAdapter.getItem(position), view, position);
            }
        });
        mSelectListAdapter = new SelectListAdapter();
        mListView.setAdapter(mSelectListAdapter);
        mSelect = (Button) findViewById(R.id.select_button);
        mSelect.setOnClickListener(this);
        mEdit = (Button) findViewById(R.id.edit_button);
        mEdit.setOnClickListener(this);
        mDelete = (Button) findViewById(R.id.delete_button);
        mDelete.setOnClickListener(this);
        mAdd = (Button) findViewById(R.id.add_button);
        mAdd.setOnClickListener(this);
        mClear = (Button) findViewById(R.id.clear_button);
        mClear.setOnClickListener(this);
        mBack = (Button) findViewById(R.id.back_button);
        mBack.setOnClickListener(this);
        // The delete dialog survives recreation and acts on this position.
        if (savedInstanceState != null) {
            mSelectPos = savedInstanceState.getInt(KEY_SELECT_POS);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECT_POS, mSelectPos);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads whenever the screen comes back to the front, e.g. after DocumentSizeEditActivity
        // finishes, so added or edited sizes appear.
        mSelectListAdapter.reload();
    }

    public void onClick(View v){
        switch(v.getId()){
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.select_button:
                selectDocumentSize(mSelectPos);
                break;
            case R.id.edit_button:
                editDocumentSize(mSelectPos);
                break;
            case R.id.delete_button:
                deleteDocumentSize();
                break;
            case R.id.add_button:
                addNewDocumentSize();
                break;
            case R.id.clear_button:
                resetDocumentSizeList();
                break;
        }
        // Every button, back included, closes the action menu after its action.
        findViewById(R.id.document_size_menu).setVisibility(View.INVISIBLE);
    }

    /**
     * A tap while the menu is hidden fills and shows the menu for that row. A tap while it is
     * shown only hides it, but mSelectPos still moves to the tapped row.
     */
    public void onSelectDocsizeList(Object item, View view, int position) {
        mSelectPos = position;
        if (findViewById(R.id.document_size_menu).getVisibility() != View.VISIBLE) {
            DocumentSizeInfo dsInfo =  (DocumentSizeInfo)item;
            ((TextView)findViewById(R.id.menu_text)).setText(dsInfo.getDocSizeName(this));

            // only user-defined sizes (paper id -2) are editable
            boolean bEnableEdit = false;
            if( dsInfo.getPaperId() == DocumentSizeInfo.PAPER_USER_DEFINE )
            {
                bEnableEdit = true;
            }
            mEdit.setEnabled(bEnableEdit);


            // Delete is enabled for every size except PAPER_AUTO, including fixed sizes whose Edit
            // button stays disabled.
            boolean bEnableDelete = false;
            if( dsInfo.getPaperId() != DocumentSizeInfo.PAPER_AUTO)
            {
                bEnableDelete = true;
            }
            mDelete.setEnabled(bEnableDelete);

            findViewById(R.id.document_size_menu).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.document_size_menu).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds a default user-defined size and opens the editor with position -1. Nothing is added
     * to the list here; DocumentSizeEditActivity adds it only when the user finishes.
     */
    private void addNewDocumentSize()
    {
        DocumentSizeInfo dsInfo = new DocumentSizeInfo();

        // US and Canada default to Letter in inches, elsewhere A4 in mm
        String strCountry = Locale.getDefault().getCountry();
        if (strCountry.equals(Locale.US.getCountry()) || strCountry.equals(Locale.CANADA.getCountry())) {
            dsInfo.setDocSizeName(getString(R.string.new_document_size));
            dsInfo.setScaleId(DocumentSizeInfo.SCALE_TYPE_INCH);
            dsInfo.setWidth(DocumentSizeInfo.PAPER_LETTER_WIDTH);
            dsInfo.setHeight(DocumentSizeInfo.PAPER_LETTER_HEIGHT);
            dsInfo.setPaperId(DocumentSizeInfo.PAPER_USER_DEFINE);
            dsInfo.setDocSizeNameId(DocumentSizeInfo.DOCSIZE_NAME_USER_DEFINE);
        } else {
            dsInfo.setDocSizeName(getString(R.string.new_document_size));
            dsInfo.setScaleId(DocumentSizeInfo.SCALE_TYPE_MM);
            dsInfo.setWidth(DocumentSizeInfo.PAPER_A4_WIDTH);
            dsInfo.setHeight(DocumentSizeInfo.PAPER_A4_HEIGHT);
            dsInfo.setPaperId(DocumentSizeInfo.PAPER_USER_DEFINE);
            dsInfo.setDocSizeNameId(DocumentSizeInfo.DOCSIZE_NAME_USER_DEFINE);
        }

        Intent intent = new Intent(this, DocumentSizeEditActivity.class);
        intent.putExtra("DocumentSize", (Parcelable) dsInfo);
        intent.putExtra("DocumentSizePos", -1);
        startActivity(intent);
    }


    /**
     * Marks the entry at position as the chosen size in the list, then closes this screen.
     */
    private void selectDocumentSize(int position) {
        mSelectListAdapter.select(position);
        finish();
    }

    private void editDocumentSize(int position) {

        DocumentSizeInfo dsInfo = (DocumentSizeInfo)mSelectListAdapter.getItem(position);

        Intent intent = new Intent(this, DocumentSizeEditActivity.class);
        intent.putExtra("DocumentSize", (Parcelable) dsInfo);
        // The real position makes the editor replace this entry instead of adding a new one.
        intent.putExtra("DocumentSizePos", position);
        startActivity(intent);
    }

    /**
     * Only asks for confirmation. The deletion happens in doPositiveClick after the user answers
     * yes.
     */
    private void deleteDocumentSize() {

        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.delete_documentsize_message));
        bundle.putInt("id", ID_DIALOG_DELETE);
        NotifyDialogFragment dialog = new NotifyDialogFragment();
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "notify-dialog");
    }

    /**
     * Like deleteDocumentSize, this only opens the confirmation, and the reset runs in
     * doPositiveClick.
     */
    private void resetDocumentSizeList() {

        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.reset_documentsize_message));
        bundle.putInt("id", ID_DIALOG_RESET);
        NotifyDialogFragment dialog = new NotifyDialogFragment();
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "notify-dialog");
    }

    /**
     * Called from NotifyDialogFragment's yes button. A delete removes the entry at mSelectPos and
     * then moves mSelectPos back one, so deleting row 3 leaves 2 and deleting row 0 leaves -1.
     */
    public void doPositiveClick(int id) {
        if( id == ID_DIALOG_RESET )
        {
            mSelectListAdapter.reset();
        }
        else if( id == ID_DIALOG_DELETE)
        {
            DocumentSizeInfo dsInfo = (DocumentSizeInfo)mSelectListAdapter.getItem(mSelectPos);
            mSelectListAdapter.delete(dsInfo, mSelectPos);
            mSelectPos--;
        }
    }

    public void doNegativeClick(int id) {
    }

    /**
     * ListView adapter over a RegistedDocumentSizeList instance. Each change it makes to the list
     * is followed by notifyDataSetChanged so the rows redraw.
     */
    class SelectListAdapter extends BaseAdapter {

        RegistedDocumentSizeList    mRegistedDocumentSizeList;

        public SelectListAdapter() {
            reload();
        }

        /**
         * Fetches the list again through getInstance instead of keeping the previous reference,
         * then redraws.
         */
        public void reload()
        {
            mRegistedDocumentSizeList = RegistedDocumentSizeList.getInstance(DocumentSizeSettingActivity.this) ;
            notifyDataSetChanged();
        }

        public void select( int index ){
            mRegistedDocumentSizeList.select(index);
            notifyDataSetChanged();
        }


        /**
         * A null list counts as empty, and in that case getItem returns null.
         */
        public int getCount() {
            return (mRegistedDocumentSizeList == null) ? 0 : mRegistedDocumentSizeList.size();
        }

        public Object getItem(int position) {
            return (mRegistedDocumentSizeList == null) ? null : mRegistedDocumentSizeList.getItem(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView when the ListView offers one and inflates select_list_row only when
         * it does not.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.select_list_row, parent, false);

            }
            if (mRegistedDocumentSizeList != null) {
                DocumentSizeInfo documentSizeInfo = mRegistedDocumentSizeList.getItem(position);
                TextView name = (TextView) row.findViewById(R.id.docsize_name);
                name.setText(documentSizeInfo.getDocSizeName(DocumentSizeSettingActivity.this));

                ImageView currentImage= (ImageView)row.findViewById((R.id.current_docsize_image));
                // Both branches set the mark's visibility because rows are recycled. Otherwise a
                // reused row could keep the current-size mark of the row it showed before.
                if( mRegistedDocumentSizeList.isSelected(documentSizeInfo) )
                {

                    currentImage.setVisibility(View.VISIBLE);
                } else {
                    currentImage.setVisibility( View.INVISIBLE);
                }
            }
            return row;

        }

        public void delete( DocumentSizeInfo documentSizeInfo , int position) {
            mRegistedDocumentSizeList.delete( documentSizeInfo, position);
            notifyDataSetChanged();
        }

        public void reset() {
            mRegistedDocumentSizeList.reset();
            notifyDataSetChanged();
        }

    }


    /**
     * Yes/no confirmation whose message and action id come only from its arguments, so a fragment
     * the manager recreates shows the same question. Being a static nested class lets the fragment
     * manager instantiate it without an outer activity instance.
     */
    public static class NotifyDialogFragment extends DialogFragment {

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);
            String message = getArguments().getString("message");
            final int id = getArguments().getInt("id");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message);

            builder.setPositiveButton(R.string.yes_button,
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            // The host must be DocumentSizeSettingActivity, because this cast
                            // fails in any other activity.
                            DocumentSizeSettingActivity activity = (DocumentSizeSettingActivity) getActivity();
                            activity.doPositiveClick(id);
                        }
                    });
            builder.setNegativeButton(R.string.no_button,
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            DocumentSizeSettingActivity activity = (DocumentSizeSettingActivity) getActivity();
                            activity.doNegativeClick(id);
                        }
                    });
            Dialog dialog = builder.create();
            // Touches outside the dialog do not dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }

}
