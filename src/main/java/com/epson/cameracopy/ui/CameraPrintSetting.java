/*
 * Stores and restores camera-copy print options in the private SharedPreferences file
 * "PrintSetting". loadSettings fills the public value fields through per-setting getters, which
 * fall back to defaults and remap some stored codes. Callers then edit the fields, and
 * saveSettings writes them back in one commit. Kind selects between the plain keys and the
 * "_PHOTO" keys, and between two separate stores of paper-size-to-type pairs. The reset and clear
 * methods edit the stores directly, and only resetPageRange also updates the fields.
 */
package com.epson.cameracopy.ui;

import android.content.Context;
import android.content.SharedPreferences;

import epson.common.Constants;
import epson.print.Util.EPLog;
import epson.print.widgets.MediaInfo;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

public class CameraPrintSetting {
	/**
	 * Also used as the SharedPreferences file name, so changing it makes previously saved settings
	 * unreachable.
	 */
	final private static String TAG = "PrintSetting";

	private final boolean mCameraCopy;

	/**
	 * Sentinel default for reading the size-type stores: a stored -1 is indistinguishable from an
	 * absent key, so it is never applied.
	 */
	public static final int EMPTY_PRE_VALUE = -1;

	SharedPreferences settings = null;

	// カメラコピーで使用
	public boolean printAll = true;
	// 印刷開始ページ
	public int startValue = 1;
	// 印刷終了ページ
	public int endValue = 1;
	/**
	 * Read and written only in the photo branches, under the "PRINTDATE" key.
	 */
	public int printdate = 0;

	// 部数
	public int copiesValue = 1;
	// 明るさ
	public int brightnessValue = 0;
	// コントラスト
	public int contrastValue = 0;
	// 彩度
	public int saturationValue = 0;

	/**
	 * Chooses both the key names (plain or "_PHOTO" suffix) and which size-type store
	 * ("PrintSizeTypeSet" or "PrintSizeTypeSet_PHOTO") is used.
	 */
	public enum Kind {
		document, photo,
	}

	private Kind kind;

	public int paperSizeValue;
	public int paperTypeValue;
	public int layoutValue;
	public int qualityValue;
	public int paperSourceValue;
	public int colorValue;
	public int duplexValue;
	public int feedDirectionValue;

	Context context = null;

	public CameraPrintSetting(Context context, Kind kind) {
		mCameraCopy = true;
		this.context = context;
		// The store is opened once here; the value fields keep their initializer values (paper
		// settings all 0) until loadSettings runs.
		settings = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

		// 指定された種別に関わらず常に文書用設定を使う
		this.kind = Kind.document;
	}

	public void loadSettings() {
		EPLog.d(TAG, "loadSettings() " + this.kind.name());
		switch (kind) {
		case document:

			paperSizeValue = getPaperSize();
			paperTypeValue = getPaperType();
			layoutValue = getLayout();
			qualityValue = getQuality();
			paperSourceValue = getPaperSorce();
			colorValue = getColor();
			duplexValue = getDuplex();
			feedDirectionValue = getFeedDirection();

			// The page range is restored only for document; with nothing stored it comes back as
			// print all, pages 1 to 1.
			printAll = settings.getBoolean("PRINT_ALL", true);
			startValue = settings.getInt("START_PAGE", 1);
			endValue = settings.getInt("END_PAGE", 1);

			break;
		case photo:

			paperSizeValue = getPaperSize();
			paperTypeValue = getPaperType();
			layoutValue = getLayout();
			qualityValue = getQuality();
			paperSourceValue = getPaperSorce();
			colorValue = getColor();
			duplexValue = getDuplex();
			feedDirectionValue = getFeedDirection();

			printdate = settings.getInt("PRINTDATE", 0);
			break;
		}

		// These four keys are shared by both kinds and are read whichever branch ran.
		copiesValue = settings.getInt("COPIES", 1);
		brightnessValue = settings.getInt("BRIGHTNESS", 0);
		contrastValue = settings.getInt("CONTRAST", 0);
		saturationValue = settings.getInt("SATURATION", 0);

	}

	public void saveSettings() {
		EPLog.d(TAG, "saveSettings() " + this.kind.name());
		SharedPreferences.Editor editor = settings.edit();
		switch (kind) {
		case document:
			editor.putInt("PAPER_SIZE", paperSizeValue);
			editor.putInt("PAPER_TYPE", paperTypeValue);
			editor.putInt("LAYOUT", layoutValue);
			editor.putInt("QUALITY", qualityValue);
			editor.putInt("PAPER_SOURCE", paperSourceValue);
			editor.putInt("COLOR", colorValue);
			editor.putInt("DUPLEX", duplexValue);
			editor.putInt("FEED_DIRECTION", feedDirectionValue);
			editor.putBoolean("PRINT_ALL", printAll);
			editor.putInt("START_PAGE", startValue);
			editor.putInt("END_PAGE", endValue);
			break;
		case photo:
			editor.putInt("PAPER_SIZE_PHOTO", paperSizeValue);
			editor.putInt("PAPER_TYPE_PHOTO", paperTypeValue);
			editor.putInt("LAYOUT_PHOTO", layoutValue);
			editor.putInt("QUALITY_PHOTO", qualityValue);
			editor.putInt("PAPER_SOURCE_PHOTO", paperSourceValue);
			editor.putInt("COLOR_PHOTO", colorValue);
			editor.putInt("DUPLEX_PHOTO", duplexValue);
			editor.putInt("FEED_DIRECTION_PHOTO", feedDirectionValue);
			editor.putInt("PRINTDATE", printdate);
			break;
		}

		// Written for both kinds; getLayout reads this key last, so it decides the layout that the
		// next loadSettings returns.
		editor.putInt("LAYOUT_CAMERA_COPY", layoutValue);
		editor.putInt("COPIES", copiesValue);
		editor.putInt("BRIGHTNESS", brightnessValue);
		editor.putInt("CONTRAST", contrastValue);
		editor.putInt("SATURATION", saturationValue);
		// commit writes synchronously and applies all the puts above together.
		editor.commit();
	}

	public int getDefaultPaperSize() {
		int defaultSize = Constants.PaperName.EPS_MSID_A4.ordinal();
		String strlocale = Locale.getDefault().getCountry();

		switch (kind) {
		case document:
			defaultSize = Constants.PaperName.EPS_MSID_A4.ordinal();
			// Example: a default locale with country "CA" matches Locale.CANADA, so the document
			// default becomes Letter; any other country keeps A4.
			if (strlocale.equals(Locale.US.getCountry())
					|| strlocale.equals(Locale.CANADA.getCountry()))
				defaultSize = Constants.PaperName.EPS_MSID_LETTER.ordinal();

			break;
		case photo:
			defaultSize = Constants.PaperName.EPS_MSID_4X6.ordinal();
			if (strlocale.equals(Locale.JAPAN.getCountry()))
				defaultSize = Constants.PaperName.EPS_MSID_L.ordinal();
		}

		return defaultSize;

	}

	// それぞれの用キーを指定した用設定値取得
	private int getPaperSize() {
		// The locale-based default is computed first and returned only when the size key is absent
		// from the store.
		int defaultSize = getDefaultPaperSize();
		switch (kind) {
		case document:
			defaultSize = getSetting("PAPER_SIZE", null, defaultSize);
			break;
		case photo:
			defaultSize = getSetting("PAPER_SIZE_PHOTO", null, defaultSize);
			break;
		}

		return defaultSize;
	}

	public int getDefaultPaperType() {
		int defaultType = 0;
		switch (kind) {
		case document:
			defaultType = 0; // Plain paper
			break;
		case photo:
			defaultType = 11;
			break;
		}
		return defaultType;
	}

	private int getPaperType() {

		int defaultType = getDefaultPaperType();
		switch (kind) {
		case document:
			defaultType = getSetting("PAPER_TYPE", null, defaultType);
			break;
		case photo:
			defaultType = getSetting("PAPER_TYPE_PHOTO", null, defaultType);
			break;
		}

		// CD-Rタイプ選択無効 Auto Selectに変更
		if (defaultType == 91 || defaultType == 92 || defaultType == 93) {
			defaultType = 0;
		}

		return defaultType;
	}

	private int getLayout() {

		// Fit to Page (2) is the fallback; the document branch reads no layout key of its own
		// before the camera-copy key below.
		int layoutType = 2;
		switch (kind) {
		case document:
			break;
		case photo:
			layoutType = getSetting("LAYOUT_PHOTO", null, layoutType);
			break;
		}

		// カメラコピー時の値を取得
		layoutType = getSetting("LAYOUT_CAMERA_COPY", null, layoutType);

		// 4-Upの場合はFit to Pageに差し替え
		if (layoutType == 4) {
			layoutType = 2;
		}

		// 8-Upの場合はFit to Pageに差し替え
		if (layoutType == 8) {
			layoutType = 2;
		}

		return layoutType;
	}

	private int getQuality() {

		int defalutQuality = 2;
		switch (kind) {
		case document:
			defalutQuality = getSetting("QUALITY", null, defalutQuality);
			break;
		case photo:
			defalutQuality = getSetting("QUALITY_PHOTO", null, defalutQuality);
			break;
		}
		return defalutQuality;
	}

	private int getPaperSorce() {
		int defalutPaperSource = 128;
		switch (kind) {
		case document:
			defalutPaperSource = getSetting("PAPER_SOURCE", null,
					defalutPaperSource);
			break;
		case photo:
			defalutPaperSource = getSetting("PAPER_SOURCE_PHOTO", null,
					defalutPaperSource);
			break;

		}

		// PSIDが"0"(Auto Selection)になっている場合 PSIDを"128"に変更する。
		if (defalutPaperSource == 0)
			defalutPaperSource = 128;

		return defalutPaperSource;
	}

	private int getDuplex() {

		int defalutDuplex = 0;
		switch (kind) {
		case document:
			defalutDuplex = getSetting("DUPLEX", null, defalutDuplex);
			break;
		case photo:
			defalutDuplex = getSetting("DUPLEX_PHOTO", null, defalutDuplex);
			break;
		}
		return defalutDuplex;
	}

	private int getFeedDirection() {
		int defaultFeedDirection = 0;
		switch (kind) {
		case document:
			defaultFeedDirection = getSetting("FEED_DIRECTION", null,
					defaultFeedDirection);
			break;
		case photo:
			defaultFeedDirection = getSetting("FEED_DIRECTION_PHOTO", null,
					defaultFeedDirection);
			break;
		}
		return defaultFeedDirection;
	}

	private int getColor() {
		int color = 0;
		switch (kind) {
		case document:
			color = getSetting("COLOR", null, color);
			break;
		case photo:
			color = getSetting("COLOR_PHOTO", null, color);
			break;
		}
		return color;
	}

	// 古いキーの設定を引き継ぐ対応
	int getSetting(String key, String keyOld, int defaultVal) {
		int ret;
		// getAll is used only to test whether the key is present, so an absent key and a stored
		// value equal to the default are handled separately.
		Map<String, ?> allValue = settings.getAll();
		if (allValue.containsKey(key) == false) {
			// 設定にキーがない場合は、古いキーを読みにいく
			if (keyOld == null) {
				// 古いキーを設定しない場合は、デフォルト値を返す。
				ret = defaultVal;
			} else {
				// Only reached when the new key is absent; a missing old key also yields
				// defaultVal.
				ret = settings.getInt(keyOld, defaultVal);
			}
		} else {
			// 設定に存在するキーを使う
			ret = settings.getInt(key, defaultVal);
		}
		return ret;
	}

	public MediaInfo.PaperSizeType loadPaperSizeTypePear() {
		SharedPreferences prefPaperSizeType = null;
		MediaInfo.PaperSizeType paperSizeType = new MediaInfo.PaperSizeType();

		switch (kind) {
		case document:
			prefPaperSizeType = context.getSharedPreferences("PrintSizeTypeSet",
					Context.MODE_PRIVATE);
			break;
		case photo:
			prefPaperSizeType = context.getSharedPreferences("PrintSizeTypeSet_PHOTO",
					Context.MODE_PRIVATE);
			break;
		}

		// The key set comes from a freshly built PaperSizeType, so only sizes that type knows are
		// read, and stored entries for other sizes are ignored.
		Enumeration<Integer> keys = paperSizeType.getKeys();
		while (keys.hasMoreElements()) {
			int key = keys.nextElement();
			int val = prefPaperSizeType.getInt(Integer.toString(key),
					EMPTY_PRE_VALUE);
			if (val != EMPTY_PRE_VALUE) {
				// Only stored pairs overwrite the object's own value; absent ones leave what the
				// new PaperSizeType already held.
				paperSizeType.putID(key, val);
			}
		}

		return paperSizeType;
	}

	public void savePaperSizeTypePear(MediaInfo.PaperSizeType paperSizeType) {
		SharedPreferences prefPaperSizeType = null;
		switch (kind) {
		case document:
			prefPaperSizeType = context.getSharedPreferences("PrintSizeTypeSet",
					Context.MODE_PRIVATE);
			break;
		case photo:
			prefPaperSizeType = context.getSharedPreferences("PrintSizeTypeSet_PHOTO",
					Context.MODE_PRIVATE);
			break;
		}
		SharedPreferences.Editor editor = prefPaperSizeType.edit();
		Enumeration<Integer> keys = paperSizeType.getKeys();
		while (keys.hasMoreElements()) {
			int key = keys.nextElement();
			// Every key is written, keyed by its decimal string, matching the format
			// loadPaperSizeTypePear reads back.
			editor.putInt(Integer.toString(key), paperSizeType.getID(key));
		}
		editor.commit();
	}

	/*
	 * カメラコピー用 reset printing page range
	 */
	public void resetPageRange(int start, int end) {
		EPLog.d(TAG, "resetPrintSettings()");

		SharedPreferences.Editor editor = settings.edit();

		// The fields are updated along with the store, so this object and later loads agree
		// without another loadSettings.
		printAll = true;
		startValue = start;
		endValue = end;

		editor.putBoolean("PRINT_ALL", printAll);
		editor.putInt("START_PAGE", startValue);
		editor.putInt("END_PAGE", endValue);

		editor.commit();
	}

	// カメラコピー用
	/*
	 * カメラコピー用 reset printing settings
	 */
	public void resetPrintSettings() {
		EPLog.d(TAG, "resetPrintSettings()");
		SharedPreferences.Editor editor = settings.edit();

		// Only the store is reset; this object's copies and adjustment fields keep their values
		// until loadSettings is called again.
		editor.putInt("COPIES", 1);
		editor.putInt("BRIGHTNESS", 0);
		editor.putInt("CONTRAST", 0);
		editor.putInt("SATURATION", 0);

		editor.commit();
	}

	public void clearSettings() {
		EPLog.d(TAG, "clearSettings()");
		SharedPreferences.Editor editor = settings.edit();

		editor.remove("PAPER_SIZE");
		editor.remove("PAPER_TYPE");
		editor.remove("LAYOUT");
		editor.remove("QUALITY");
		editor.remove("PAPER_SOURCE");
		editor.remove("COLOR");
		editor.remove("DUPLEX");
		editor.remove("FEED_DIRECTION");

		editor.remove("PAPER_SIZE_PHOTO");
		editor.remove("PAPER_TYPE_PHOTO");
		editor.remove("LAYOUT_PHOTO");
		editor.remove("QUALITY_PHOTO");
		editor.remove("PAPER_SOURCE_PHOTO");
		editor.remove("COLOR_PHOTO");
		editor.remove("DUPLEX_PHOTO");
		editor.remove("FEED_DIRECTION_PHOTO");

		editor.remove("PRINT_ALL");
		editor.remove("START_PAGE");
		editor.remove("END_PAGE");
		editor.remove("PRINTDATE");
		editor.remove("COPIES");
		editor.remove("BRIGHTNESS");
		editor.remove("CONTRAST");
		editor.remove("SATURATION");

		editor.commit();

		// Both size-type stores are wiped entirely, whatever the kind, so the next
		// loadPaperSizeTypePear applies no stored pairs.
		SharedPreferences prefPaperSizeType = context.getSharedPreferences(
				"PrintSizeTypeSet", Context.MODE_PRIVATE);
		SharedPreferences.Editor editorPaperSizeType = prefPaperSizeType
				.edit();
		editorPaperSizeType.clear();
		editorPaperSizeType.commit();

		prefPaperSizeType = context.getSharedPreferences("PrintSizeTypeSet_PHOTO",
				Context.MODE_PRIVATE);
		editorPaperSizeType = prefPaperSizeType.edit();
		editorPaperSizeType.clear();
		editorPaperSizeType.commit();
	}
}
