/*
 * Parcelable record of one paper source with the size and type ids reported for it, carried in
 * Bundles from the polling task to the UI.
 */
package epson.print.screen;

import android.os.Parcel;
import android.os.Parcelable;

public class PaperSourceSetting implements Parcelable {
	public int paperSource;
	public int paperSizeId;
	public int paperTypeId;
	public boolean bSupportESCPR = true;
	
	public PaperSourceSetting(){
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(paperSource);
		dest.writeInt(paperSizeId);
		dest.writeInt(paperTypeId);
		// The Parcel constructor reads fields in this exact order; the flag is boxed by writeValue
		// and unboxed after readValue.
		dest.writeValue(bSupportESCPR);
	}
	
	public static final Parcelable.Creator<PaperSourceSetting> CREATOR = new Parcelable.Creator<PaperSourceSetting>() {
		public PaperSourceSetting createFromParcel(Parcel in) {
			return new PaperSourceSetting(in);
		}

		public PaperSourceSetting[] newArray(int size) {
			return new PaperSourceSetting[size];
		}
	};
	
	private PaperSourceSetting(Parcel in) {
		paperSource = in.readInt();
		paperSizeId = in.readInt();
		paperTypeId = in.readInt();
		bSupportESCPR = (Boolean) in.readValue(Boolean.class.getClassLoader());
	}
	
	/**
	 * Compares the three ints and ignores bSupportESCPR; it overloads rather than overrides
	 * Object.equals, so collections that use equals(Object) do not call it.
	 */
	public boolean equals(PaperSourceSetting obj){
		boolean equal = false;
		if( paperSizeId==obj.paperSizeId && paperTypeId==obj.paperTypeId && paperSource==obj.paperSource ){
			equal = true;
		}
		
		return equal;
	}
}
