/*
 * Lays one image out on paper in a PreviewView and hands that layout to CameraPrintProgress for
 * printing. The document size comes from ManuscriptSize; paper, borderless layout and colour come
 * from the document CameraPrintSetting. applySettings pushes both into the view and the labels,
 * and runs again when the size or print-settings screens return. The preview's layout survives
 * recreation through the saved-state Bundle, and its bitmap is released while the activity is
 * stopped.
 */
package com.epson.cameracopy.ui;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.epson.cameracopy.printlayout.ImageAndLayout;
import com.epson.cameracopy.printlayout.ManuscriptSize;
import com.epson.cameracopy.printlayout.PreviewView;
import com.epson.mobilephone.cameracopy.R;

import java.util.ArrayList;
import java.util.Locale;

import epson.print.widgets.MediaInfo;

/**
 * Shows the image laid out on the paper of the document print settings and prints it.
 * Started by ImagePreviewActivity with "imageList" (one path) and, for an uncropped folder
 * image, "display-sizeset-message".
 */
public class PrintPreviewActivity extends FragmentActivity
        implements View.OnClickListener, PreviewView.PrttargetScaleChangeListener {

    /**
     * Read as a serializable ArrayList of paths; an absent or empty list finishes the activity at
     * once.
     */
    private static final String PARAM_IMAGE_LIST = "imageList";
    private static final String PARAM_DISPLAY_SIZESET_MESSAGE = "display-sizeset-message";
    /**
     * Bundle key under which PreviewView saves and restores its layout.
     */
    private static final String KEY_PREVIEW_POSITION = "preview-position";

    /**
     * Request codes that tell onActivityResult which screen returned; a print result needs no
     * action.
     */
    private static final int REQUEST_CODE_DOCUMENT_SIZE = 1;
    private static final int REQUEST_CODE_PRINT_SETTING = 2;
    private static final int REQUEST_CODE_PRINT = 3;

    /** CameraPrintSettingActivity's result when its settings were saved */
    private static final int SETTING_DONE = 3;

    /**
     * Layout value meaning borderless; any other value turns borderless off.
     */
    private static final int EPS_MLID_BORDERLESS = 1;

    private String mImageFileName;
    private PreviewView mPreviewView;
    private ManuscriptSize mManuscriptSize;
    private TextView mScaleText;
    private TextView mPrintTargetSizeText;
    private TextView mPaperSizeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_print_preview);

        @SuppressWarnings("unchecked")
        ArrayList<String> imageList = (ArrayList<String>) getIntent().getSerializableExtra(PARAM_IMAGE_LIST);
        if (imageList == null || imageList.isEmpty()) {
            finish();
            return;
        }
        // Only the first path is previewed and printed.
        mImageFileName = imageList.get(0);

        mPreviewView = (PreviewView) findViewById(R.id.preview_view);
        mScaleText = (TextView) findViewById(R.id.scale_text);
        mPrintTargetSizeText = (TextView) findViewById(R.id.printtarget_size_text);
        mPaperSizeText = (TextView) findViewById(R.id.paper_size_text);

        ((Button) findViewById(R.id.back_button)).setOnClickListener(this);
        ((Button) findViewById(R.id.rotate_button)).setOnClickListener(this);
        ((Button) findViewById(R.id.setting_button)).setOnClickListener(this);
        ((Button) findViewById(R.id.paper_size_button)).setOnClickListener(this);
        ((Button) findViewById(R.id.print_button)).setOnClickListener(this);

        mPreviewView.setPrttargetScaleChangeListener(this);
        mPreviewView.setImage(mImageFileName);
        applySettings();

        if (savedInstanceState != null) {
            // after the setters, which would otherwise discard the restored layout
            mPreviewView.restoreInstanceState(savedInstanceState, KEY_PREVIEW_POSITION);
        } else if (getIntent().getBooleanExtra(PARAM_DISPLAY_SIZESET_MESSAGE, false)) {
            // Shown only on a fresh start; after recreation the fragment manager restores an open
            // dialog itself, so showing it again would duplicate it.
            SimpleMessageDialogFragment.newInstance(R.string.manuscript_size_set_message)
                    .show(getSupportFragmentManager(), "sizeset-message");
        }
    }

    /**
     * Lays the image out from the current document size and the document print settings.
     */
    private void applySettings() {
        // Both sources are reloaded on every call, so the view shows what the size and settings
        // screens last stored.
        mManuscriptSize = ManuscriptSize.load(this, mImageFileName);
        CameraPrintSetting setting = new CameraPrintSetting(this, CameraPrintSetting.Kind.document);
        setting.loadSettings();

        mPreviewView.setPrintTargetSize(mManuscriptSize.getPixelWidth(), mManuscriptSize.getPixelHeight());
        mPreviewView.setPaperSize(setting.paperSizeValue);
        mPreviewView.setBorderless(setting.layoutValue == EPS_MLID_BORDERLESS);
        mPreviewView.setColor(setting.colorValue);
        mPreviewView.update();

        mPrintTargetSizeText.setText(getPrintTargetSizeText());
        int paperNameId = new MediaInfo.PaperSize().getStringId(setting.paperSizeValue);
        // A paper size without a known name gives an id of 0 or less and an empty label.
        mPaperSizeText.setText(paperNameId > 0 ? getString(paperNameId) : "");
    }

    private String getPrintTargetSizeText() {
        String name = mManuscriptSize.getSizeName(this);
        // Sizes that show no length get just their name.
        if (!mManuscriptSize.displayLength()) {
            return name;
        }
        PointF size = mManuscriptSize.getDocumentSize(this);
        // Inch sizes get one decimal and others none, e.g. a name N with 8.27 x 11.69 in inches
        // gives "N (8.3 x 11.7 U)", where U is getUnitStr; Locale.US keeps the decimal point
        // whatever the device language.
        String format = (mManuscriptSize.getUnitType(this) == ManuscriptSize.SCALE_TYPE_INCH)
                ? "%s (%.1f x %.1f %s)" : "%s (%.0f x %.0f %s)";
        return String.format(Locale.US, format, name, size.x, size.y, mManuscriptSize.getUnitStr(this));
    }

    @Override
    public void onPrttargetScaleChange(double currentPrttargetScale) {
        // The factor is shown as a rounded percentage, e.g. 1.234 becomes 123.
        mScaleText.setText(getString(R.string.size_scale, (int) Math.round(currentPrttargetScale * 100)));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The bitmap freed in onStop is reloaded here and the view redrawn, so the image shows
        // again on return.
        mPreviewView.restoreBitmap();
        mPreviewView.invalidate();
    }

    @Override
    protected void onStop() {
        mPreviewView.releaseBitmap();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the preview layout so onCreate can restore it after the setters have run again.
        mPreviewView.saveInstanceState(outState, KEY_PREVIEW_POSITION);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.rotate_button:
                mPreviewView.rotateImageR90();
                break;
            case R.id.paper_size_button:
                startActivityForResult(new Intent(this, DocumentSizeSettingActivity.class),
                        REQUEST_CODE_DOCUMENT_SIZE);
                break;
            case R.id.setting_button: {
                Intent intent = new Intent(this, CameraPrintSettingActivity.class);
                // Opens the document print settings for one sheet; a saved change comes back as
                // SETTING_DONE.
                intent.putExtra("PRINT_DOCUMENT", true);
                intent.putExtra("SHEETS", 1);
                startActivityForResult(intent, REQUEST_CODE_PRINT_SETTING);
                break;
            }
            case R.id.print_button:
                startPrint();
                break;
        }
    }

    private void startPrint() {
        ImageAndLayout imageAndLayout = mPreviewView.getImageAndLayout();
        if (imageAndLayout == null) {
            return; // not laid out yet
        }
        // The layout carries the source file path on to the print screen.
        imageAndLayout.setOrgFileName(mImageFileName);
        ArrayList<ImageAndLayout> list = new ArrayList<ImageAndLayout>();
        list.add(imageAndLayout);

        Intent intent = new Intent(this, CameraPrintProgress.class);
        // The print screen takes a list, here of exactly one layout.
        intent.putParcelableArrayListExtra(CameraPrintProgress.KEY_IMAGE_AND_LAYOUT, list);
        intent.putExtra("PRINT_DOCUMENT", true);
        startActivityForResult(intent, REQUEST_CODE_PRINT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_DOCUMENT_SIZE:
                // DocumentSizeSettingActivity sets no result; it stores the current size itself
                applySettings();
                break;
            case REQUEST_CODE_PRINT_SETTING:
                // Only saved settings are reapplied; a cancel leaves the preview as it was.
                if (resultCode == SETTING_DONE) {
                    applySettings();
                }
                break;
        }
    }
}
