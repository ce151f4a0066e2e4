/*
 * Works out the size at which an image file is laid out on the currently selected document size,
 * both in pixels and in physical units. The constructor picks a ManuscriptTypeAdapter from the
 * paper id: auto, user-defined, or any other id. It then reads the image's pixel size and scales
 * it to fit the adapter's paper size in pixels at the base dpi, turning it a quarter turn when
 * image and paper orientations differ. Physical sizes come from that pixel size through the dpi
 * and the adapter's unit. load builds an instance from the current registered document size and
 * the current print-mode resolution.
 */
package com.epson.cameracopy.printlayout;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;

import com.epson.cameracopy.alt.AdditionalPrinterInfo;
import com.epson.cameracopy.alt.ImageUtil;
import com.epson.mobilephone.cameracopy.R;

public class ManuscriptSize {
    private Point mManuscriptPixelSize;
    private ManuscriptTypeAdapter mManuscriptTypeAdapter;
    private int mBaseDpi;
    private String mManuscriptFileName;

    public static final int SCALE_TYPE_MM = 1;
    public static final int SCALE_TYPE_INCH = 2;
    public static final double INCH_MM = 25.4;

    /**
     * The adapter must be chosen before setManuscriptPixlSize runs, because that method asks the
     * adapter for the paper size in pixels at baseDpi.
     */
    public ManuscriptSize(final DocumentSizeInfo documentSizeInfo, final String manuscriptFileName, final int baseDpi) {
        mBaseDpi = baseDpi;

        final int id = documentSizeInfo.getPaperId();

        switch (id) {
            case DocumentSizeInfo.PAPER_AUTO: // automatic paper
                mManuscriptTypeAdapter = new AutoManuscriptSize(documentSizeInfo);
                break;
            case DocumentSizeInfo.PAPER_USER_DEFINE: // custom paper
                mManuscriptTypeAdapter = new CustomManuscriptSize(documentSizeInfo);
                break;
            default:
                mManuscriptTypeAdapter = new IdManuscriptSize(documentSizeInfo);
        }

        this.setManuscriptPixlSize(manuscriptFileName);
        mManuscriptFileName = manuscriptFileName;
    }

    public int getPixelWidth() {
        return mManuscriptPixelSize.x;
    }
    public int getPixelHeight() {
        return mManuscriptPixelSize.y;
    }
	/**
	 * Converts the fitted pixel size to the adapter's unit. For example, 3508 px at 300 dpi in mm
	 * gives 3508 * 25.4 / 300 ≈ 297.0.
	 */
	public PointF getPhysicalSize(final Context context) {
        assert mManuscriptPixelSize != null;

        final int unitType = mManuscriptTypeAdapter.getUnitType(context);
        final double rate = getPixelToPhysicalSizeScale(mBaseDpi, unitType);
        final PointF res = new PointF((float)(mManuscriptPixelSize.x * rate), (float)(mManuscriptPixelSize.y * rate));

        return res;
    }
    public PointF getDocumentSize(final Context context) {
        // For user-defined paper the size the user entered is returned as is; every other paper
        // type gets a size derived from the fitted pixels.
        if (mManuscriptTypeAdapter instanceof CustomManuscriptSize) {
            // 카스텀 용지이면 사용자가 입력한 사이즈를 가져오기 위해
            return ((CustomManuscriptSize)mManuscriptTypeAdapter).getCustomDocumentSize(context);
        } else {
            return this.getPhysicalSize(context);
        }
    }
    public String getSizeName(final Context context) {
        return mManuscriptTypeAdapter.getSizeName(context);
    }
    public boolean displayLength() {
        return mManuscriptTypeAdapter.displayLength();
    }
    public int getUnitType(final Context context) {
        return mManuscriptTypeAdapter.getUnitType(context);
    }
	/**
	 * Returns the smaller of the two axis ratios, so the scaled image fits inside the base size on
	 * both axes. For example, base 100x200 and image 50x50 give rateW 2 and rateH 4, so the result
	 * is 2.
	 */
	public static double calcRate(final int baseWidth, final int baseHeight, final int imageWidth, final int imageHeight) {

        final double rateW = (double)baseWidth / imageWidth;
        final double rateH = (double)baseHeight / imageHeight;
        final double aRate = Math.min(rateW, rateH);

        return aRate;
    }

    public static
        ManuscriptSize load(
            final Context context,
            final String manuscriptFileName)
    {
        // Both inputs are read from shared app settings, so the result reflects whatever document
        // size and print mode are current at call time.
        final RegistedDocumentSizeList documentSizeList = RegistedDocumentSizeList.getInstance(context);
        final DocumentSizeInfo documentSizeInfo = documentSizeList.getCurrentDocumentSize();
        final int baseDpi = AdditionalPrinterInfo.getCurrentPrintModeResolution(context);

        final ManuscriptSize manuscriptSize = new ManuscriptSize(documentSizeInfo, manuscriptFileName, baseDpi);

        return manuscriptSize;
    }

    public String getUnitStr(final Context context) {
        return (this.getUnitType(context) == SCALE_TYPE_INCH) ? context.getString(R.string.unit_inch) : context.getString(R.string.unit_mm);
    }

    /**
     * Gives the physical size of one pixel. INCH yields 1/dpi, and any other unit type is treated
     * as millimetres (25.4/dpi). baseDpi must be positive.
     */
    public static
        double getPixelToPhysicalSizeScale(final int baseDpi, final int unitType) {

        assert baseDpi > 0 : "ManuscriptSize constractor parameter baseDpi error.";

        return (unitType == SCALE_TYPE_INCH) ? (1.0 / baseDpi) : (INCH_MM / baseDpi);
    }

    /**
     * 이미지 사이즈를 종이 사이즈에 맞춰 보정한다. 이미지와 종이의 가로/세로 방향이 다를 경우 이미지의 가로/세로를 바꿔서 계산한다.
     *
     * @param fileName
     */
    private void setManuscriptPixlSize(final String fileName) {

        // The size stays 0x0 when the image size or the paper pixel size cannot be obtained.
        mManuscriptPixelSize = new Point();
        final Point imageSize = ImageUtil.getImageSize(fileName);
        if (imageSize != null) {
            final Point paperSize = mManuscriptTypeAdapter.getBasePixelSize(mBaseDpi);
            if (paperSize != null) {
                int w = imageSize.x;
                int h = imageSize.y;
                // The product is negative only when exactly one of image and paper is portrait.
                // For example, image 4000x3000 gives -1000 and paper 2480x3508 gives +1028, so the
                // image is swapped to 3000x4000. A square side gives 0, so nothing is swapped.
                int cond = ((h - w) * (paperSize.y - paperSize.x));
                if (cond < 0) {
                    w = h;
                    h = imageSize.x;
                }
                // Continuing the example: rateW = 2480/3000 ≈ 0.827 and rateH = 3508/4000 ≈ 0.877,
                // so 0.827 is used and the size becomes about 2480x3306.
                final double rate = calcRate(paperSize.x, paperSize.y, w, h);
                mManuscriptPixelSize.x = (int)(w * rate);
                mManuscriptPixelSize.y = (int)((h * rate));
            }
        }
    }

    /**
     * One strategy per paper kind. Each supplies the unit, the display name, and the paper size in
     * pixels for a given dpi.
     */
    interface ManuscriptTypeAdapter {
        boolean displayLength();
        int getUnitType(Context context);
        String getSizeName(Context context);
        Point getBasePixelSize(int baseDpi);
    }

    @Override
    public boolean equals(Object obj) {
        boolean bRet = true;
        if (this == obj) {
            bRet = true;
        } else if (obj == null) {
            bRet = false;
        } else if (getClass() != obj.getClass()) {
            bRet = false;
        } else {
            final ManuscriptSize other = (ManuscriptSize) obj;
            if (mBaseDpi != other.mBaseDpi) {
                bRet = false;
            } else {
                if (mManuscriptFileName == null) {
                    if (other.mManuscriptFileName != null) {
                        return false;
                    }
                } else if (!mManuscriptFileName.equals(other.mManuscriptFileName)) {
                    return false;
                }
                if (mManuscriptPixelSize == null) {
                    if (other.mManuscriptPixelSize != null) {
                        return false;
                    }
                } else if (!mManuscriptPixelSize.equals(other.mManuscriptPixelSize)) {
                    return false;
                }
                if (mManuscriptTypeAdapter == null) {
                    if (other.mManuscriptTypeAdapter != null) {
                        bRet = false;
                    }
                } else if (!mManuscriptTypeAdapter.equals(other.mManuscriptTypeAdapter)) {
                    bRet = false;
                }
            }
        }
        return bRet;
    }
};
