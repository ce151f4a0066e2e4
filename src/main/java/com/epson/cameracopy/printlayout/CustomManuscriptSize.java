/*
 * User-defined document size built from a DocumentSizeInfo. Width, height and scale are copied at
 * construction, but the unit used for pixel conversion and getUnitType is read from the held
 * DocumentSizeInfo on every call. getBasePixelSize turns the stored lengths into pixels at a given
 * DPI, rounding to the nearest pixel.
 */
package com.epson.cameracopy.printlayout;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;

class CustomManuscriptSize implements ManuscriptSize.ManuscriptTypeAdapter {
    private DocumentSizeInfo mDocumentSizeInfo;
    private double mWidth;
    private double mHeight;
    private int mScale;

    public CustomManuscriptSize(DocumentSizeInfo documentSizeInfo) {
        mDocumentSizeInfo = documentSizeInfo;
        mWidth = documentSizeInfo.getWidth();
        mHeight = documentSizeInfo.getHeight();
        mScale = documentSizeInfo.getScaleId();
    }
    
    @Override
    public Point getBasePixelSize(int baseDpi) {
        Point res;
        // For example, 210 mm at 360 dpi gives (int)(360*210/25.4 + 0.5) = 2976, and 8.5 inch
        // gives 3060.
        int w = lengthToPixel(mWidth, baseDpi);
        int h = lengthToPixel(mHeight, baseDpi);
        res = new Point(w, h);
        return res;
    }

    @Override
    public String getSizeName(Context context) {
        String name = mDocumentSizeInfo.getDocSizeName(context);
        return name;
    }
    
    @Override
    public int getUnitType(Context context) {
        int unitType = mDocumentSizeInfo.getScaleId();
        // Any scale id other than inch or mm falls back to millimetres.
        switch (unitType) {
            case DocumentSizeInfo.SCALE_TYPE_MM:
                return DocumentSizeInfo.SCALE_TYPE_MM;
            case DocumentSizeInfo.SCALE_TYPE_INCH:
                return DocumentSizeInfo.SCALE_TYPE_INCH;
        }
        return DocumentSizeInfo.SCALE_TYPE_MM;
    }
    
    @Override
    public boolean displayLength() {
        return true;
    }

    /**
     * Returns the stored lengths in their own unit; the context is not used.
     */
    public PointF getCustomDocumentSize(Context context) {
        PointF res = new PointF((float)mWidth, (float)mHeight);
        return res;
    }
    protected int lengthToPixel(double length, int baseDpi) {
        int pixels = 0;
        int unitType = mDocumentSizeInfo.getScaleId();
        // An unrecognised scale id leaves pixels at 0, so such a size converts to 0x0.
        switch (unitType) {
        case DocumentSizeInfo.SCALE_TYPE_INCH:
            pixels = (int)(baseDpi * length + 0.5);
            break;
        case DocumentSizeInfo.SCALE_TYPE_MM:
            pixels = (int)(baseDpi * length / 25.4 + 0.5);
            break;
        }
        return pixels;
    }

    /**
     * DocumentSizeInfo.equals compares only the name, so the dimensions and scale are checked here
     * as well. doubleToLongBits treats NaN as equal to NaN but 0.0 as different from -0.0.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = true;

        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (getClass() != obj.getClass()) {
            result = false;
        } else {
            final CustomManuscriptSize other = (CustomManuscriptSize) obj;

            if (mDocumentSizeInfo == null) {
                if (other.mDocumentSizeInfo != null) {
                    return false;
                }
            } else if (!mDocumentSizeInfo.equals(other.mDocumentSizeInfo)) {
                return false;
            }

            if (Double.doubleToLongBits(this.mHeight) != Double
                    .doubleToLongBits(other.mHeight)) {
                result = false;
            } else if (this.mScale != other.mScale) {
                result = false;
            } else if (Double.doubleToLongBits(this.mWidth) != Double
                    .doubleToLongBits(other.mWidth)) {
                result = false;
            }
        }

        return result;
    }
}
