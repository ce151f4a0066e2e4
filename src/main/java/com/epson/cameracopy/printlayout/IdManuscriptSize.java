/*
 * Manuscript type for a predefined paper size identified by a paper id. Pixel size comes from the
 * printer media table's 360 dpi values and is rescaled to the requested DPI. The display name
 * comes from the media string table, except for passport, which uses the document's own name. The
 * unit is inferred from whether that name ends in "in", and lengths are not displayed.
 * AutoManuscriptSize overrides most of this while reusing the static size lookup.
 */
package com.epson.cameracopy.printlayout;

import android.content.Context;
import android.graphics.Point;

import com.epson.mobilephone.cameracopy.R;

import epson.common.Info_paper;
import epson.print.widgets.MediaInfo;

class IdManuscriptSize implements ManuscriptSize.ManuscriptTypeAdapter {
    protected DocumentSizeInfo mDocumentSizeInfo;
    
    public IdManuscriptSize(DocumentSizeInfo documentSizeInfo) {
        // The assert only checks when assertions are enabled; otherwise a null is stored and later
        // calls that use it throw NullPointerException.
        assert (documentSizeInfo != null);
        mDocumentSizeInfo = documentSizeInfo;
    }
    
    public static Point get360DpiPaperSizeById(int paperSizeId) {
        Point paperSize = new Point();

        MediaInfo.PaperSize_constants prfTmp = new MediaInfo.PaperSize_constants();
        Info_paper infPaperSel = prfTmp.get360DpiPaperSizeInfo(paperSizeId);
        // An unknown paper id leaves the returned Point at (0, 0).
        if (infPaperSel == null) {
            assert(false) : "getPaperSizeById(" + paperSizeId + ") error";
        } else {
            paperSize.x = infPaperSel.getPaper_width();
            paperSize.y = infPaperSel.getPaper_height();
        }
        return paperSize;
    }
    protected static Point getDpiPaperSizeById(int paperSizeId, int baseDpi) {
        
        Point paperSize = get360DpiPaperSizeById(paperSizeId);
        
        // A baseDpi of 360 or 0 returns the 360 dpi values unchanged; any other value is rescaled
        // with rounding, e.g. a width of 2976 at 300 dpi becomes (int)(2976*300/360 + 0.5) = 2480.
        if (! ((baseDpi == 360) || (baseDpi == 0))) {
            paperSize.x = (int)((double)paperSize.x * baseDpi / 360 + 0.5);
            paperSize.y = (int)((double)paperSize.y * baseDpi / 360 + 0.5);
        } else {
            assert(baseDpi == 360);
        }
        return paperSize;
    }

    @Override
    public Point getBasePixelSize(int baseDpi) {
        Point res = getDpiPaperSizeById(mDocumentSizeInfo.getPaperId(), baseDpi);
        return res;
    }
    
    @Override
    public String getSizeName(Context context) {
        String docSizeName;
        // The passport check compares against the localized resource string, ignoring case, so
        // that label is kept instead of the media table name.
        if(mDocumentSizeInfo.getDocSizeName(context).equalsIgnoreCase
                (context.getString(R.string.papersize_passport))){
            docSizeName = mDocumentSizeInfo.getDocSizeName(context);
        }else {
            MediaInfo.PaperSize paperSize = new MediaInfo.PaperSize();
            int paperId = mDocumentSizeInfo.getPaperId();
            int resouceId = paperSize.getStringId(paperId);
            docSizeName = context.getString(resouceId);
        }
        return docSizeName;
    }

    @Override
    public int getUnitType(Context context) {
        // Names ending in "in", optionally followed by spaces (for example "8.5 x 11 in"), count
        // as inch; everything else counts as millimetres.
        return getSizeName(context).matches(".*in *$") ? DocumentSizeInfo.SCALE_TYPE_INCH : DocumentSizeInfo.SCALE_TYPE_MM;
    }

    @Override
    public boolean displayLength() {
        return false;
    }

    /**
     * getClass equality means an AutoManuscriptSize never equals an IdManuscriptSize, and the
     * DocumentSizeInfo comparison looks only at its name.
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
            final IdManuscriptSize other = (IdManuscriptSize) obj;

            if (mDocumentSizeInfo == null) {
                if (other.mDocumentSizeInfo != null) {
                    result = false;
                }
            } else if (!mDocumentSizeInfo.equals(other.mDocumentSizeInfo)) {
                result = false;
            }
        }
        return result;
    }
}
