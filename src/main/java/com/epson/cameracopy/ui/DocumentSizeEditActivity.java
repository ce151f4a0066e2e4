/*
 * Lets the user view and change one document size, a name plus width and height, in millimetres or
 * inches. setDocumentSize fills the screen from the DocumentSizeInfo and list position in the
 * starting Intent. After that, the step buttons and the unit radio group work only on mWidth,
 * mHeight and their labels, clamping each value to the unit's range and truncating it with
 * getRoundDownValue. The finish button runs checkDocumentSize, which copies the values into the
 * DocumentSizeInfo and adds or updates it in RegistedDocumentSizeList, while cancel leaves without
 * saving.
 */
package com.epson.cameracopy.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.epson.cameracopy.printlayout.DocumentSizeInfo;
import com.epson.cameracopy.printlayout.RegistedDocumentSizeList;
import com.epson.mobilephone.cameracopy.R;

import java.math.BigDecimal;

public class DocumentSizeEditActivity extends FragmentActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Limits per unit. 39.37 in × 25.4 is about 999.998 mm, so the two maxima match, and the 0.1
     * in minimum is 2.54 mm, above the 1 mm floor.
     */
    private final int SIZE_MM_MIN = 1;
    private final int SIZE_MM_MAX = 1000;
    private final double SIZE_INCH_MIN = 0.1;
    private final double SIZE_INCH_MAX = 39.37;
    private final double RATIO_INCHTOMM = 25.4;

    private RadioGroup mScale;
    private TextView mWidthText;
    private Button mWidthDec;
    private Button mWidthInc;
    private TextView mHeightText;
    private Button mHeightDec;
    private Button mHeightInc;

    private Button mDone;
    private Button mBack;
    /**
     * Width and height in the current unit: inches when mInch is true, otherwise millimetres.
     * After each step or unit switch they equal the truncated number on screen.
     */
    private double mWidth;
    private double mHeight;

    private boolean mInch = false;
    DocumentSizeInfo mDocumentSizeInfo;
    /**
     * Index of the edited entry in RegistedDocumentSizeList. A value of -1, also the default when
     * the extra is missing, marks a new size that checkDocumentSize adds instead of updating.
     */
    int mPosition;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_size_edit);
        mScale = (RadioGroup) findViewById(R.id.document_size_scale);
        mScale.setOnCheckedChangeListener(this);
        mWidthText = (TextView) findViewById(R.id.width);
        mWidthDec = (Button) findViewById(R.id.width_dec_button);
        mWidthDec.setOnClickListener(this);
        mWidthInc = (Button) findViewById(R.id.width_inc_button);
        mWidthInc.setOnClickListener(this);
        mHeightText = (TextView) findViewById(R.id.height);
        mHeightDec = (Button) findViewById(R.id.height_dec_button);
        mHeightDec.setOnClickListener(this);
        mHeightInc = (Button) findViewById(R.id.height_inc_button);
        mHeightInc.setOnClickListener(this);

        LongTapRepeatAdapter.bless(mWidthDec);
        LongTapRepeatAdapter.bless(mWidthInc);
        LongTapRepeatAdapter.bless(mHeightDec);
        LongTapRepeatAdapter.bless(mHeightInc);

        mDone = (Button) findViewById(R.id.finish_button);
        mDone.setOnClickListener(this);
        mBack = (Button) findViewById(R.id.cancel_button);
        mBack.setOnClickListener(this);
        setDocumentSize();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                onBackPressed();
                break;
            case R.id.finish_button:
                checkDocumentSize();
                break;
            case R.id.width_dec_button:
                decWidth();
                break;
            case R.id.width_inc_button:
                incWidth();
                break;
            case R.id.height_dec_button:
                decHeight();
                break;
            case R.id.height_inc_button:
                incHeight();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.mm_button:
                mInch = false;
                convertDocumentSize();
                break;
            case R.id.inch_button:
                mInch = true;
                convertDocumentSize();
                break;
        }
        group.invalidate();
    }

    private void setDocumentSize()
    {
        // The caller must supply the "DocumentSize" extra, because the following lines dereference
        // it.
        mDocumentSizeInfo = getIntent().getParcelableExtra("DocumentSize");
        mPosition = getIntent().getIntExtra("DocumentSizePos", -1);

        EditText evDocumentName =( EditText )findViewById(R.id.et_document_size);
        evDocumentName.setText(mDocumentSizeInfo.getDocSizeName(this));

        mInch = (mDocumentSizeInfo.getScaleId() == DocumentSizeInfo.SCALE_TYPE_INCH);
        // check() runs before mWidth and mHeight are assigned. If it changes the selection,
        // onCheckedChanged converts the old field values, and the assignments that follow
        // overwrite that result with the stored size.
        if (mInch){
            // inch
            mScale.check(R.id.inch_button);
            mWidth = mDocumentSizeInfo.getWidth();
            // The label shows inch values truncated to one decimal, so 8.27 shows as 8.2, but
            // mWidth keeps the stored value until the first step.
            double dSize = getRoundDownValue(mWidth, 1);
            mWidthText.setText(String.valueOf(dSize) + " in");
            mHeight = mDocumentSizeInfo.getHeight();
            dSize = getRoundDownValue(mHeight, 1);
            mHeightText.setText(String.valueOf(dSize) + " in");
        } else {
            // mm
            mScale.check(R.id.mm_button);
            mWidth = mDocumentSizeInfo.getWidth();
            int iSize =(int)getRoundDownValue(mWidth, 0);
            mWidthText.setText(String.valueOf(iSize) + " mm");
            mHeight = mDocumentSizeInfo.getHeight();
            iSize = (int)getRoundDownValue(mHeight, 0);
            mHeightText.setText(String.valueOf(iSize) + " mm");
        }

        // only user-defined sizes (paper id -2) can be saved
        if( mDocumentSizeInfo.getPaperId() != DocumentSizeInfo.PAPER_USER_DEFINE)
        {
            // Sizes with other paper ids can be viewed here but not saved. INVISIBLE keeps the
            // button's space in the layout.
            mDone.setVisibility(View.INVISIBLE);
        }
    }

    private void decWidth() {
        // Subtracting 0.099 and then truncating lands on the next lower tenth, e.g. 8.5 - 0.099 =
        // 8.401 becomes 8.4. The result never drops below 0.1.
        if (mInch) {
            // inch
            mWidth -= 0.099;
            if(mWidth < SIZE_INCH_MIN){
                mWidth = SIZE_INCH_MIN;
            }
            double dSize =  getRoundDownValue(mWidth, 1);
            mWidthText.setText(String.valueOf(dSize) + " in");
            mWidth = dSize;
        } else {
            // mm
            mWidth -= 1;
            // Millimetre steps are whole units, kept at or above 1.
            if(mWidth < SIZE_MM_MIN){
                mWidth = SIZE_MM_MIN;
            }
            int iSize =(int)getRoundDownValue(mWidth, 0);
            mWidthText.setText(String.valueOf(iSize) + " mm");
            mWidth = iSize;
        }
    }

    private void incWidth() {
        // Adding 0.11 and truncating gives the next higher tenth: 8.5 + 0.11 = 8.61 becomes 8.6.
        // At the top, 39.3 + 0.11 = 39.41 is clamped to 39.37 and truncated back to 39.3, so the
        // width stops at 39.3 in.
        if (mInch) {
            // inch
            mWidth += 0.11;
            if(mWidth > SIZE_INCH_MAX){
                mWidth = SIZE_INCH_MAX;
            }
            double dSize =  getRoundDownValue(mWidth, 1);
            mWidthText.setText(String.valueOf(dSize) + " in");
            mWidth = dSize;
        } else {
            // mm
            mWidth += 1;
            if(mWidth > SIZE_MM_MAX){
                mWidth = SIZE_MM_MAX;
            }
            int iSize =(int)getRoundDownValue(mWidth, 0);
            mWidthText.setText(String.valueOf(iSize) + " mm");
            mWidth = iSize;
        }
    }

    private void decHeight() {
        if (mInch) {
            // inch
            mHeight -= 0.099;
            if(mHeight < SIZE_INCH_MIN){
                mHeight = SIZE_INCH_MIN;
            }
            double dSize =  getRoundDownValue(mHeight, 1);
            mHeightText.setText(String.valueOf(dSize) + " in");
            mHeight = dSize;
        } else {
            // mm
            mHeight -= 1;
            if(mHeight < SIZE_MM_MIN){
                mHeight = SIZE_MM_MIN;
            }
            int iSize =(int)getRoundDownValue(mHeight, 0);
            mHeightText.setText(String.valueOf(iSize) + " mm");
            mHeight = iSize;
        }
    }

    private void incHeight() {
        if (mInch) {
            // inch
            mHeight += 0.11;
            if(mHeight > SIZE_INCH_MAX){
                mHeight = SIZE_INCH_MAX;
            }
            double dSize =  getRoundDownValue(mHeight, 1);
            mHeightText.setText(String.valueOf(dSize) + " in");
            mHeight = dSize;
        } else {
            // mm
            mHeight += 1;
            if(mHeight > SIZE_MM_MAX){
                mHeight = SIZE_MM_MAX;
            }
            int iSize =(int)getRoundDownValue(mHeight, 0);
            mHeightText.setText(String.valueOf(iSize) + " mm");
            mHeight = iSize;
        }
    }

    /**
     * Converts both values in place to the newly chosen unit, so each switch can lose precision.
     * For example, 210 mm / 25.4 = 8.26… shows 8.2 in, and switching back gives 8.2 × 25.4 =
     * 208.28, stored as 208 mm.
     */
    private void convertDocumentSize() {
        if (mInch) {
            // inch
            mWidth /= RATIO_INCHTOMM;
            // Only the lower bound needs checking here: at most 1000 mm divides to about 39.37 in,
            // but 1 mm gives 0.039 in, below 0.1.
            if (mWidth < SIZE_INCH_MIN){
                mWidth = SIZE_INCH_MIN;
            }
            double dSize = getRoundDownValue(mWidth, 1);
            mWidthText.setText(String.valueOf(dSize) + " in");
            mWidth = dSize;
            mHeight /= RATIO_INCHTOMM;
            if (mHeight < SIZE_INCH_MIN){
                mHeight = SIZE_INCH_MIN;
            }
            dSize = getRoundDownValue(mHeight, 1);
            mHeightText.setText(String.valueOf(dSize) + " in");
            mHeight = dSize;
        } else {
            // mm
            mWidth *= RATIO_INCHTOMM;
            // Only the upper bound needs checking, since the smallest inch value of 0.1 gives 2.54
            // mm.
            if (mWidth > SIZE_MM_MAX){
                mWidth = SIZE_MM_MAX;
            }
            int iSize = (int)getRoundDownValue(mWidth, 0);
            mWidthText.setText(String.valueOf(iSize) + " mm");
            mWidth = iSize;
            mHeight *= RATIO_INCHTOMM;
            if (mHeight > SIZE_MM_MAX){
                mHeight = SIZE_MM_MAX;
            }
            iSize = (int)getRoundDownValue(mHeight, 0);
            mHeightText.setText(String.valueOf(iSize) + " mm");
            mHeight = iSize;
        }
    }

    /**
     * Truncates toward zero to the given number of decimals. Going through String.valueOf gives
     * BigDecimal the short decimal form of the double: 0.3 stays 0.3, whereas new BigDecimal(0.3)
     * is 0.2999… and would truncate to 0.2.
     */
    private double getRoundDownValue(double dVal, int scale) {
        String strVal = String.valueOf(dVal);
        BigDecimal bdVal = new BigDecimal(strVal).setScale(scale, BigDecimal.ROUND_DOWN);
        return bdVal.doubleValue();
    }

    /**
     * Saves only if the name is non-empty and isExistDocumentSizeName reports it free for this
     * position; otherwise an error dialog is shown and the screen stays open. The name, unit and
     * values are written into mDocumentSizeInfo before the duplicate check.
     */
    private void checkDocumentSize() {

        EditText evDocumentName =( EditText )findViewById(R.id.et_document_size);
        String dispname= evDocumentName.getText().toString();

        if(dispname.isEmpty())
        {
            SimpleMessageDialogFragment dialog = SimpleMessageDialogFragment.newInstance(R.string.no_name_documentsize_message);
            dialog.show(getSupportFragmentManager(), "error-dialog");
        }
        else
        {
            mDocumentSizeInfo.setDocSizeName(dispname);
            int scaleId;
            if (mInch){
                scaleId= DocumentSizeInfo.SCALE_TYPE_INCH;
            } else {
                scaleId= DocumentSizeInfo.SCALE_TYPE_MM;
            }
            mDocumentSizeInfo.setScaleId(scaleId);
            // Values are stored in the current unit. Millimetre values are already whole, so the
            // one-decimal truncation leaves them unchanged.
            mDocumentSizeInfo.setWidth(getRoundDownValue(mWidth, 1));
            mDocumentSizeInfo.setHeight(getRoundDownValue(mHeight, 1));

            RegistedDocumentSizeList registedDocumentSizeList = RegistedDocumentSizeList.getInstance(this) ;

            if( registedDocumentSizeList.isExistDocumentSizeName( dispname , mPosition))
            {
                SimpleMessageDialogFragment dialog = SimpleMessageDialogFragment.newInstance(R.string.exist_documentsize_message);
                dialog.show(getSupportFragmentManager(), "error-dialog");
            }
            else{
                // A negative position, as sent for a new size, appends the size; any other
                // position replaces that entry.
                if( mPosition < 0 )
                {
                    registedDocumentSizeList.add(mDocumentSizeInfo);
                    finish();
                }
                else
                {
                    registedDocumentSizeList.update(mDocumentSizeInfo, mPosition);
                    finish();
                }
            }
        }
    }

}
