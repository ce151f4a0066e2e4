/*
 * Describes one document size for the print layout: a display name or an index into a table of
 * name resources, a scale unit (mm or inch), width and height in that unit, and a paper id. It can
 * travel between Android components as a Parcelable and can also be Java-serialized. writeToParcel
 * and the private Parcel constructor must handle the fields in the same order, or values land in
 * the wrong fields. equals compares only the stored name string, and update copies everything
 * except the paper id. A default-constructed instance has scale id 0, which matches neither unit
 * constant.
 */
package com.epson.cameracopy.printlayout;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.epson.mobilephone.cameracopy.R;

import java.io.Serializable;

public class DocumentSizeInfo implements Parcelable,Serializable {
    /**
     * シリアライズバージョン
     */
    private static final long serialVersionUID = 1L;

    /**
     * 定数定義
     */
    public static final int PAPER_USER_DEFINE = -2;
    public static final int PAPER_AUTO = -1;
    public static final double PAPER_A4_WIDTH= 210.0d;
    public static final double PAPER_A4_HEIGHT= 297.0d;
    public static final double PAPER_LETTER_WIDTH= 8.5d;
    public static final double PAPER_LETTER_HEIGHT= 11.0d;

    /**
     * 用紙サイズ表示名定数
     */
    public static final int DOCSIZE_NAME_USER_DEFINE=0;

    /**
     * スケールID<br>
     *  1:mm  2:inch
     */
    public static final int SCALE_TYPE_MM=1;
    public static final int SCALE_TYPE_INCH=2;

    /**
     * 原稿サイズ表示名
     */
    private String mDocSizeName;
    /**
     * Valid name ids are 1..17, which index DOCUMENT_SIZE_NAME; 0, negative or larger values mean
     * the plain mDocSizeName string is used.
     */
    private int mDocSizeNameId;

    /**
     * スケールID<br>
     *  1:mm  2:inch
     */
    private int mScaleId;
    /**
     * 原稿の幅[mm or inch]
     */
    private double mWidth;
    /**
     *  原稿の高さ[mm or inch]
     */
    private double mHeight;
    /**
     * 用紙サイズID
     */
    private int mPaperId;

    /**
     * 原稿サイズ表示名IDに対応する文字列リソース
     */
    private static final int DOCUMENT_SIZE_NAME[] = {
        R.string.papersize_auto,
        R.string.papersize_auto,
        R.string.papersize_a3,
        R.string.papersize_a4,
        R.string.papersize_a5,
        R.string.papersize_a6,
        R.string.papersize_b4,
        R.string.papersize_b5,
        R.string.papersize_b6,
        R.string.papersize_letter,
        R.string.papersize_legal,
        R.string.papersize_postcard,
        R.string.papersize_10x15,
        R.string.papersize_l,
        R.string.papersize_2l,
        R.string.papersize_card,
        R.string.papersize_buzcard,
        R.string.papersize_passport
    };

    /**
     * Returns the raw stored string, without the resource lookup that the Context overload does.
     */
    public String getDocSizeName() {
        return mDocSizeName;
    }

    public String getDocSizeName(Context context) {
        // Index 0 is excluded even though the table has an entry there, so id 0 falls through to
        // the stored name; id 1 resolves to the "auto" string.
        if( mDocSizeNameId > 0 && mDocSizeNameId <= DOCUMENT_SIZE_NAME.length - 1){
            return context.getString(DOCUMENT_SIZE_NAME[mDocSizeNameId]);
        }
        else{
            return mDocSizeName;
        }
    }

    public void setDocSizeName(String docSizeName) {
        this.mDocSizeName = docSizeName;
    }

    public int getScaleId() {
        return mScaleId;
    }
    public void setScaleId(int scaleId) {
        this.mScaleId = scaleId;
    }
    public double getWidth() {
        return mWidth;
    }
    public void setWidth(double width) {
        this.mWidth = width;
    }
    public double getHeight() {
        return mHeight;
    }
    public void setHeight(double height) {
        this.mHeight = height;
    }
    public int getPaperId() {
        return mPaperId;
    }
    public void setPaperId(int paperId) {
        this.mPaperId = paperId;
    }
    public int getDocSizeNameId() {
        return mDocSizeNameId;
    }
    public void setDocSizeNameId(int docSizeNameId) {
        this.mDocSizeNameId = docSizeNameId;
    }

    public DocumentSizeInfo() {
        super();
    }

    /**
     * mPaperId is not copied, so the receiver keeps its own paper id; a null src throws
     * NullPointerException.
     */
    public void update(DocumentSizeInfo src) {
        mDocSizeName   = src.mDocSizeName;
        mScaleId       = src.mScaleId    ;
        mWidth         = src.mWidth      ;
        mHeight        = src.mHeight     ;
        mDocSizeNameId = src.mDocSizeNameId;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;

        // Only the name is compared, so two infos with the same name but different sizes, scales
        // or paper ids are equal.
        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (getClass() != obj.getClass()) {
            result = false;
        } else {
            final DocumentSizeInfo other = (DocumentSizeInfo) obj;

            if (mDocSizeName == null) {
                if (other.mDocSizeName != null) {
                    result = false;
                }
            } else if (!mDocSizeName.equals(other.mDocSizeName)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Parcelable requires this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<DocumentSizeInfo> CREATOR = new Creator<DocumentSizeInfo>() {
        @Override
        public DocumentSizeInfo createFromParcel(Parcel parcel) {
            return new DocumentSizeInfo(parcel);
        }

        @Override
        public DocumentSizeInfo[] newArray(int size) {
            return new DocumentSizeInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in the Parcel constructor below.
        dest.writeString(mDocSizeName);
        dest.writeInt(mScaleId);
        dest.writeDouble(mWidth);
        dest.writeDouble(mHeight);
        dest.writeInt(mPaperId);
        dest.writeInt(mDocSizeNameId);
    }

    private DocumentSizeInfo(Parcel parcel) {
        mDocSizeName   = parcel.readString();
        mScaleId       = parcel.readInt();
        mWidth         = parcel.readDouble();
        mHeight        = parcel.readDouble();
        mPaperId       = parcel.readInt();
        mDocSizeNameId = parcel.readInt();
    }
}
