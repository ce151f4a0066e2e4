/*
 * Manuscript type for automatic document sizing. It reuses IdManuscriptSize but ignores the stored
 * paper id, uses a fixed "auto" name, shows lengths, and picks units from the device locale.
 */
package com.epson.cameracopy.printlayout;

import android.content.Context;
import android.graphics.Point;

import com.epson.mobilephone.cameracopy.R;

import java.util.Locale;

class AutoManuscriptSize extends IdManuscriptSize {
    public AutoManuscriptSize(DocumentSizeInfo documentSizeInfo) {
        super(documentSizeInfo);
    }
    
    @Override
    public Point getBasePixelSize(int baseDpi) {
        // Paper id 0 is used regardless of the paper id held in DocumentSizeInfo.
        Point res = IdManuscriptSize.getDpiPaperSizeById(0, baseDpi);
        return res;
    }

    @Override
    public int getUnitType(Context cxt) {
        String country = Locale.getDefault().getCountry();
        
        // Both two-letter and three-letter country codes are accepted for the US and Canada; every
        // other locale gets millimetres.
        if ("US".equals(country)
         || "USA".equals(country) 
         || "CA".equals(country)
         || "CAN".equals(country)) {
            return DocumentSizeInfo.SCALE_TYPE_INCH;
        }
        else {
            return DocumentSizeInfo.SCALE_TYPE_MM;
        }
    }

    @Override
    public String getSizeName(Context context) {
       return context.getString(R.string.papersize_auto);
    }

    @Override
    public boolean displayLength() {
        return true;
    }
}
