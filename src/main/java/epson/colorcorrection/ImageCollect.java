/*
 * Loads a photo into an OpenCV matrix, applies its orientation tag and flattens alpha, then builds
 * a chain of images from it: a downscaled RAW preview, a perspective-corrected crop, a SDIC_PWC
 * result and SDIC_BCSC results, each held in mMatPreview or the mMatEdit fields. Preview work runs
 * on the small RAW image, while MakeCropPrintSizeImage repeats the crop on the full original by
 * scaling preview corners by the original-to-preview width ratio. SaveExecute writes one of the
 * edit results as a JPEG. MakePreviewImageRAW must run first, because it is the only caller of
 * GetMat and fills the RAW slot that cropping, corner detection and MakeCropPrintSizeImage need.
 * SetPath must be called before saving or deleting cache files, and ReleaseImageCollect frees
 * every Mat the instance holds.
 */
package epson.colorcorrection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Debug;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import com.epson.cameracopy.ui.CropImageActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Holds the state for one image: mLoadPath is fixed at construction and GetMat reads it only once,
 * so a new image needs a new instance.
 */
public class ImageCollect {

	/**
	 * Full-resolution image read from mLoadPath, already turned upright from its orientation tag
	 * and reduced to three channels when it had four; null until GetMat runs.
	 */
	private	Mat			mMatOriginal			= null;

	static {
		// Load Native library.
		System.loadLibrary( "opencv_java" );
	}

	////////////////////////////////////////////////////////
	//
	//	プレビュー画像のタイプ
	//
	////////////////////////////////////////////////////////
	public	static final int	PREVIEW_TYPE_RAW		= 0;		// 元画像を縮小したプレビュー
	public	static final int	PREVIEW_TYPE_CROP		= 1;		// Crop後のプレビュー
	public	static final int	PREVIEW_TYPE_PWC		= 2;		// PWC後のプレビュー
	public	static final int	PREVIEW_TYPE_BCSC		= 3;		// BCSC後のプレビュー
	public	static final int	PREVIEW_TYPE_BCSC_SRC	= 4;		// BCSCの元画像			<ユーザーは非参照>
	public	static final int	PREVIEW_TYPE_BCSC_DST	= 5;		// BCSCの補正結果画像		<ユーザーは非参照>
	public	static final int	PREVIEW_TYPE_BCSC_MSK_ALL	= 6;		// BCSCの全体補正のマスク画像	<ユーザーは非参照>
	public	static final int	PREVIEW_TYPE_BCSC_MSK_PRT	= 7;		// BCSCの部分補正のマスク画像(作成されていない場合はnull)
	public	static final int	PREVIEW_TYPE_BCSC_MSK_PSM	= 8;		// BCSCの部分補正のぼかし後のマスク画像
	/**
	 * Length of mMatPreview; each PREVIEW_TYPE value above indexes one slot, and
	 * CorrectionParamSet.GetImageType values index the same array.
	 */
	public	static final int	PREVIEW_TYPE_COUNT	= 9;

	/**
	 * Each non-null slot is a Mat this instance releases before replacing it and again in
	 * ReleaseImageCollect.
	 */
	private	Mat[]		mMatPreview				= null;

	/**
	 * Full-resolution results of MakeCropPrintSizeImage. The crop is reused across calls while its
	 * inputs stay the same; the PWC result is rebuilt on each call that asks for PWC, and the BCSC
	 * result on each call that has correction sets. SaveExecute writes one of the three.
	 */
	private	Mat			mMatEditCROP		= null;
	private	Mat			mMatEditPWC			= null;
	private	Mat			mMatEditBCSC		= null;

	////////////////////////////////////////////////////////
	//
	//	スマート補正や補正量の履歴による再計算を回避するための前回の実行情報
	//
	////////////////////////////////////////////////////////
	private	PointF[]	mPointEditPts			= new PointF[4];
	/**
	 * Together with mPointEditPts and mSizeEditPaper, the inputs of the crop currently held in
	 * mMatEditCROP, compared on each MakeCropPrintSizeImage call to decide whether to rebuild it.
	 */
	private	RectF		mRectEditCrop			= new RectF(0, 0, 0, 0);
	private	Size		mSizeEditPaper			= null;
	/**
	 * Divides the mask blur radius for partial corrections in MakePreviewImageBCSC_Exec.
	 */
	private	float		mDensity		= (float)0;

	/**
	 * Filled by SetPath; mCacheSaveName and mUserSaveName are the directory prefixes SaveExecute
	 * joins file names to.
	 */
	private	File		mCacheFolder		= null;
	private	File		mUserFolder			= null;
	private String		mLoadPath			= null;
	/**
	 * Set by SaveExecute only after a successful write; the display value holds only the parent
	 * folder's name and only for user saves.
	 */
	private String 		mSaveDisplayPath		= null;
	private String 		mSaveFullPath		= null;
	private String 		mCacheSaveName		= null;
	private String 		mUserSaveName		= null;
	/**
	 * Folder path below the user root given to SetPath; it begins with the separator when
	 * userSfPath lies under that root.
	 */
	private String 		mUserSelectedFolder	= null;

	////////////////////////////////////////////////////////
	//
	//	画像ファイル保存定数
	//
	////////////////////////////////////////////////////////
	private static final int SAVE_JPEG_QUALITY = 90;
	
	// 自動補正モードの解析エリア判定閾値
	private static final float	DETECT_AREA_RATIO	= 0.8f;
	/**
	 * Default divisor for ResizeMatSmallPreviewSize; 2 halves each side of the preview.
	 */
	private static final float	SMALL_PREVIEW_RATE	= 2f;

	/**
	 * Default cap on the per-inch value GetCropImage computes; SetResolutionThreshold replaces it.
	 */
	private static final double	RESOLUTION_THRESHOLD	= 240;

	private static final float	BLUR_RATE	= 0.6f;
	public static final float	MASK_LINE_WIDTH	= 20f;
	private static final float	MASK_RADIUS	= 20f;

	// 解像度の上限
	private double		mResolutionThreshold	= RESOLUTION_THRESHOLD;

	// small preview 比率
	private float		mSmallPreviewRate = SMALL_PREVIEW_RATE;

	// 登録用紙サイズ
	private Size		mCurrentPaperSize 		= null;

	////////////////////////////////////////////////////////
	//
	//	Constructor
	//
	////////////////////////////////////////////////////////
	public ImageCollect(String loadPath, float imageViewDensity, Size currentPaperSize){
		// Each preview slot starts null, so every stage is built on demand by its Make method.
		mLoadPath	= new String(loadPath);
		mMatPreview	= new Mat[PREVIEW_TYPE_COUNT];
		for(int i = 0; i < PREVIEW_TYPE_COUNT; i++) mMatPreview[i] = null;

		mDensity = imageViewDensity;
		// The stored corners start at the origin; the first MakeCropPrintSizeImage builds the crop
		// anyway because mMatEditCROP is still null.
		mPointEditPts[0] = new PointF(0, 0);
		mPointEditPts[1] = new PointF(0, 0);
		mPointEditPts[2] = new PointF(0, 0);
		mPointEditPts[3] = new PointF(0, 0);

		// 用紙サイズの情報
		mCurrentPaperSize = currentPaperSize.clone();
	}
	
	/**
	 * Takes effect on the next GetCropImage call; a crop already cached in mMatEditCROP is not
	 * rebuilt, because the threshold is not part of its cache key.
	 */
	public void SetResolutionThreshold(double resolution) {

		mResolutionThreshold = resolution;

	}

	/**
	 * Read whenever a small BCSC source or partial mask is made; a rate of 2 on a 1000x800 preview
	 * gives 500x400.
	 */
	public void SetSmallPreviewRate(float rate) {
		mSmallPreviewRate = rate;
	}
	
	////////////////////////////////////////////////////////
	//
	//	パス情報、フォルダーの設定
	//
	////////////////////////////////////////////////////////
	private static final String	ICPD_PREFIX_SEPARATOR = "/";
	/**
	 * Print-data cache files start with this prefix; DeleteCacheFile removes every file in the
	 * cache folder whose name starts with it, ignoring case.
	 */
	private static final String	ICPD_PREFIX_PRINT_DATA = "icpd_";

	private static final String	ICPD_USER_FOLDER = "/EpsonCameraCapture";

	/**
	 * Pattern for android.text.format.DateFormat; SaveExecute appends a two-digit counter and .jpg
	 * to the formatted text.
	 */
	private static final String ICPD_FILE_NAME_FORMAT = "yyyyMMddkkmm_";

	/**
	 * Works out the user save folder and creates both folders. A non-default userSfPath has the
	 * fUser path plus separator replaced by one separator, so with fUser at /s and userSfPath
	 * /s/Pics the folder becomes /Pics and mUserSaveName /s/Pics. mkdir creates only the last
	 * level of each path.
	 */
	public void SetPath(File fCache, File fUser, String userSfPath)
	{
		// Compared ignoring case, so a userSfPath naming the default folder takes the same branch
		// as a null or empty one.
		String strDefaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + ICPD_USER_FOLDER;
		if (userSfPath != null && !userSfPath.isEmpty() && !userSfPath.equalsIgnoreCase(strDefaultPath)) {
			String strFolder = fUser.getPath() + ICPD_PREFIX_SEPARATOR;
			mUserSelectedFolder = (new String(userSfPath)).replaceFirst(strFolder, ICPD_PREFIX_SEPARATOR);
		} else {
			mUserSelectedFolder = ICPD_USER_FOLDER;
		}

		mCacheFolder = fCache;
		mCacheSaveName = fCache.getPath();
		mUserSaveName = fUser.getPath() + mUserSelectedFolder;

		mUserFolder = new File(mUserSaveName);

		// フォルダーがなければ、作成する。
		if(!mCacheFolder.exists()){
			mCacheFolder.mkdir();
		}
		if(!mUserFolder.exists()){
			mUserFolder.mkdir();
		}
	}

	public void DeleteCacheFile()
	{
		DeleteCacheFileAll(mCacheFolder, ICPD_PREFIX_PRINT_DATA);
	}

	/**
	 * Returns how many files matched the prefix, not how many deletions succeeded; a null
	 * listFiles result, as for a missing folder, gives 0.
	 */
	private int DeleteCacheFileAll(File f, final String filename)
	{
		File[] files = f.listFiles(new CacheFileFilter(filename));
		int deleteCount = 0;
		if (files != null) {
			deleteCount = files.length;
			for (File cf : files) {
				cf.delete();
			}
		}
		return deleteCount;
	}

	/**
	 * Matches names whose first characters equal the prefix ignoring case; with icpd_ both
	 * ICPD_a.jpg and icpd_.jpg pass, and names shorter than the prefix never do.
	 */
	private class CacheFileFilter implements FileFilter {
		private String mPrefix = "";

		CacheFileFilter(String pfx) {
			mPrefix = pfx;
		}

		@Override
		public boolean accept(File pathname) {
			String name = pathname.getName();
			// 接頭辞より短いファイル名は対象外
			if (name.length() < mPrefix.length()) {
				return false;
			}
			String sz = name.substring(0, mPrefix.length());
			return sz.equalsIgnoreCase(mPrefix);
		}
	}

	/**
	 * Both values are null until a SaveExecute succeeds, and the display value stays null after a
	 * cache save.
	 */
	public String GetSavePath(boolean fullPath)
	{
		return fullPath ? mSaveFullPath : mSaveDisplayPath;
	}

	/**
	 * Orders points by ascending y, so after sorting GetCornerPoints takes the first two as the
	 * top pair and the last two as the bottom pair.
	 */
	private class SortPoints implements Comparator<org.opencv.core.Point> {
		@Override
		public int compare(org.opencv.core.Point lhs, org.opencv.core.Point rhs) {
			return (lhs.y < rhs.y) ? -1 : 1;
		}
	}

	////////////////////////////////////////////////////////
	//
	//	Crop枠のサイズを取得
	//
	////////////////////////////////////////////////////////
	public android.graphics.Point GetMakedPreviewImageSize()
	{
		// Returns 0x0 until MakePreviewImageCROP has built the crop preview.
		android.graphics.Point	p = new android.graphics.Point(0, 0);
		if(mMatPreview[PREVIEW_TYPE_CROP] != null){
			p.x = mMatPreview[PREVIEW_TYPE_CROP].cols();
			p.y = mMatPreview[PREVIEW_TYPE_CROP].rows();
		}

		return p;
	}

	/**
	 * Scales preview corners to the original, rebuilds the cached crop only when its inputs
	 * changed, then returns the crop for PREVIEW_TYPE_CROP, or otherwise runs the first set's
	 * image type followed by every correction set in order. With no sets the result is mMatEditPWC
	 * as it stands, which this call rebuilds only when type is PREVIEW_TYPE_PWC. Returns null
	 * before MakePreviewImageRAW. The returned Mat stays owned by this object and is released by a
	 * later call or ReleaseImageCollect.
	 */
	public Mat MakeCropPrintSizeImage(
							PointF[] 					cropPoints,
							Size 						cropPaperSize,
							int 						type,
							List<CropImageActivity.CorrectionParamSet> 	correctSets
	)
	{
		// 元画像を元にしてCropするので、プレビュー基準の座標を元画像の座標に変換する。
		Mat				imageResult		= null;
		if(mMatOriginal != null && mMatPreview[PREVIEW_TYPE_RAW] != null){
			float orgW = (float)mMatOriginal.width();
			float prvW = (float)mMatPreview[PREVIEW_TYPE_RAW].width();
			// Example: a 4000-wide original with a 1000-wide RAW preview gives 4, so a preview
			// corner at (250, 100) maps to (1000, 400).
			float adjustScale = orgW / prvW;
			PointF[] ptsOrg = GetCropPointsAdjustment(cropPoints, adjustScale);
			RectF rectCrop = GetCropBoundRect(ptsOrg);

			// The cropped image is cached. It is rebuilt only when the scaled corners, the
			// derived size or the paper size differ from the last call, or when no crop is cached.
			boolean bChange = false;
			if(mPointEditPts[0].x != ptsOrg[0].x || mPointEditPts[0].y != ptsOrg[0].y || mPointEditPts[1].x != ptsOrg[1].x || mPointEditPts[1].y != ptsOrg[1].y ||
			   mPointEditPts[2].x != ptsOrg[2].x || mPointEditPts[2].y != ptsOrg[2].y || mPointEditPts[3].x != ptsOrg[3].x || mPointEditPts[3].y != ptsOrg[3].y ||
							!mRectEditCrop.equals(rectCrop) || !Objects.equals(mSizeEditPaper, cropPaperSize)){
				bChange = true;
			}

			// A null cache also forces the build, as on the first call.
			if(bChange || mMatEditCROP == null){
				if(mMatEditCROP != null) {
					mMatEditCROP.release();
					mMatEditCROP = null;
				}
				mMatEditCROP = GetCropImage(mMatOriginal, ptsOrg, rectCrop, cropPaperSize, null);
				mRectEditCrop	.set(rectCrop);
				// Copied, because the caller changes its Size in place.
				mSizeEditPaper = (cropPaperSize != null) ? cropPaperSize.clone() : null;
				mPointEditPts[0].set(ptsOrg[0]);
				mPointEditPts[1].set(ptsOrg[1]);
				mPointEditPts[2].set(ptsOrg[2]);
				mPointEditPts[3].set(ptsOrg[3]);
			}

			if(type == PREVIEW_TYPE_CROP) {
				imageResult = mMatEditCROP;
			}else{
				// With sets present, the first set's image type replaces the type argument and
				// decides whether the chain starts from the PWC result or the crop.
				int correctionCount = correctSets.size();
				if(correctionCount > 0){
					CropImageActivity.CorrectionParamSet correctSet = correctSets.get(0);
					type = correctSet.GetImageType();
				}
				// Rebuilt from the current crop each time; when PaperWhiteCorrection returns
				// nonzero, mMatEditPWC stays null because it was cleared just before.
				if(type == PREVIEW_TYPE_PWC){
					if(mMatEditPWC != null){
						mMatEditPWC.release();
						mMatEditPWC = null;
					}
					SDIC_MAT_PTR	out_ImagePtr = new SDIC_MAT_PTR();
					int resultPWC = SDIC_PWC.PaperWhiteCorrection(mMatEditCROP, out_ImagePtr);
					if(resultPWC == 0){
						mMatEditPWC		= out_ImagePtr.getMat();
					}
				}

				if(correctionCount > 0){
					Mat wkIn;
					if(type == PREVIEW_TYPE_PWC){
						wkIn = mMatEditPWC;
					}else{
						wkIn = mMatEditCROP;
					}
					// The chain works on a clone so the cached crop or PWC result survives, since
					// MakeImageBCSC releases the Mat it is given whenever it replaces it.
					Mat wkOut = wkIn.clone();
					for(int i = 0;i < correctSets.size(); i++){
						CropImageActivity.CorrectionParamSet correctSet = correctSets.get(i);
						int correctionParamSize = correctSet.Size();
						// A set with no parameters is skipped entirely, including its after-PWC
						// flag.
						if(correctionParamSize > 0){
							wkOut = MakeImageBCSC(wkOut, correctSet);

							// ＢＣＳＣ後に連続ＰＷＣ指定があれば実行する
							if(correctSet.GetAfterPWC()){
								SDIC_MAT_PTR	out_ImagePtr = new SDIC_MAT_PTR();
								// On a nonzero result wkOut is kept as it was and the chain
								// continues with the next set.
								if(SDIC_PWC.PaperWhiteCorrection(wkOut, out_ImagePtr) == 0){
									if(wkOut != null) wkOut.release();
									wkOut = out_ImagePtr.getMat();
								}
							}
						}
					}
					// The previous chain result is freed only now, and the new one becomes the
					// returned Mat.
					if(mMatEditBCSC != null) mMatEditBCSC.release();
					mMatEditBCSC = wkOut;
					// 一番最後の結果をリターンする
					imageResult = mMatEditBCSC;
				}else{
					imageResult = mMatEditPWC;
				}
			}
		}

		return imageResult;
	}

	////////////////////////////////////////////////////////
	//
	//	画像の保存(PWC or スマート補正の切り替え保存用)
	//
	////////////////////////////////////////////////////////
	public boolean SaveExecute(boolean isPrintData, int type, Size cropPaperSize)
	{
			// Writes mMatEditBCSC, mMatEditPWC or, for any other type, mMatEditCROP as a JPEG at
			// quality 90, into the cache folder with the print-data prefix or into the user
			// folder. The name is the formatted time plus a counter from 00 to 99. Only the first
			// name not on disk is tried, and a failed write ends the search with false instead of
			// moving to the next number.
			boolean		bRet = false;

			Mat			matData;

			if(type == PREVIEW_TYPE_BCSC){
				matData = mMatEditBCSC;
			}else if(type == PREVIEW_TYPE_PWC){
				matData = mMatEditPWC;
			}else{
				matData = mMatEditCROP;
			}

			// Cleared first so a failed save leaves GetSavePath returning null rather than the
			// previous file.
			mSaveDisplayPath = null;
			mSaveFullPath = null;

			Date saveDate = new Date();
			String saveNamePart = (String) DateFormat.format(ICPD_FILE_NAME_FORMAT, saveDate);

			// Example: if the names ending 00 and 01 exist, the file ending 02.jpg is written; if
			// all 100 names exist the loop ends with bRet false.
			for(int num = 0; num < 100; num++){
				String saveName = String.format("%s%02d.jpg", saveNamePart, num);
				String path = null;

				if(isPrintData){
					//	印刷用ファイルデータ
					path = mCacheSaveName + ICPD_PREFIX_SEPARATOR + ICPD_PREFIX_PRINT_DATA + saveName;
				}else{
					//	ｶﾒﾗﾕｰｻﾞ用
					path = mUserSaveName + ICPD_PREFIX_SEPARATOR + saveName;
				}

				File fl = new File(path);
				if (fl.exists()) {
					// 既に存在する場合は次の番号を試す
				} else {

					// The quality setting is passed as a key-value pair in a native Mat, released
					// right after the write.
					MatOfInt params = new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, SAVE_JPEG_QUALITY);

					if (cropPaperSize != null && cropPaperSize.width > 0 && cropPaperSize.height > 0) {
						bRet = Imgcodecs.imwrite(path, matData, params);
					} else {
						bRet = Imgcodecs.imwrite(path, matData, params);
					}
					params.release();

					if(bRet) {
						mSaveFullPath = path;
						if (!isPrintData) {
							// Only the folder's own name is kept; a save into a folder named
							// Pictures gives Pictures.
							mSaveDisplayPath = fl.getParentFile().getName();
						}
					}

					break;
				}
			}

			return bRet;
	}

	/**
	 * Used for previews, where adjustScale is 1 because the points are already in preview
	 * coordinates.
	 */
	private Mat MakeCropImage(Mat inputImage, PointF[] cropPoints, float adjustScale,
					   Size outputPrintSize,
					   Size outputSize)
	{

		PointF[]	ptsOrg = GetCropPointsAdjustment(cropPoints, adjustScale);
		RectF		cropRect = GetCropBoundRect(ptsOrg);
		Mat			ImageOutput = GetCropImage(inputImage, ptsOrg, cropRect, outputPrintSize, outputSize);

		return ImageOutput;
	}

	/**
	 * Returns null unless exactly four points are given; the input array and its points are not
	 * modified.
	 */
	private PointF[] GetCropPointsAdjustment(PointF[] cropPoints, float adjustScale)
	{
		PointF[]	ptsOrg = null;

		if(cropPoints == null || cropPoints.length != 4){
			return ptsOrg;
		}

		ptsOrg = new PointF[4];
		for(int i = 0; i < 4; i++){
			ptsOrg[i] = new PointF();
			ptsOrg[i].x = cropPoints[i].x * adjustScale;
			ptsOrg[i].y = cropPoints[i].y * adjustScale;
		}

		return ptsOrg;
	}

	/**
	 * Averages opposite edges, with points ordered top-left, bottom-left, bottom-right, top-right
	 * as GetCornerPoints produces. Example: corners (0,0), (10,100), (210,110), (200,0) give width
	 * ((200-0)+(210-10))/2 = 200 and height ((100-0)+(110-0))/2 = 105, in a rectangle at the
	 * origin.
	 */
	private RectF GetCropBoundRect(PointF[] cropPoints)
	{
		RectF	inscriptRect = null;

		if(cropPoints == null || cropPoints.length != 4){
			return inscriptRect;
		}

		float 	ptsOrgBoundWidth  = ((cropPoints[3].x - cropPoints[0].x) + (cropPoints[2].x - cropPoints[1].x)) / 2f;
		float 	ptsOrgBoundHeight = ((cropPoints[1].y - cropPoints[0].y) + (cropPoints[2].y - cropPoints[3].y)) / 2f;

		inscriptRect = new RectF(0, 0, ptsOrgBoundWidth, ptsOrgBoundHeight);

		return inscriptRect;
	}

	/**
	 * Warps the quadrilateral cropPts onto an upright rectangle and returns a new Mat the caller
	 * owns. With outputSize given, a paper size sets the output to the paper's aspect fitted
	 * inside outputSize, else cropRect is used as is. Without outputSize, a paper size gives a
	 * size covering cropRect at the paper's aspect, capped by mResolutionThreshold; with neither,
	 * cropRect is shrunk only when the registered paper size would push it past the threshold.
	 */
	private Mat GetCropImage(Mat inputImage, PointF[] cropPts, RectF cropRect,
					   Size outputPrintSize,
					   Size outputSize)
	{
		Mat ImageOutput = null;

		if(cropPts == null || cropPts.length != 4){
			return ImageOutput;
		}

		////////////////////////////////////////////////////////
		//
		//	Croped画像を作る処理
		//
		////////////////////////////////////////////////////////
		Mat		srcPoints = new Mat(4, 2, CvType.CV_32F);
		Mat		dstPoints = new Mat(4, 2, CvType.CV_32F);
		float[] srcArray = new float[8];
		float[]	dstArray = new float[8];
		boolean	IsRotate = false;

		//	出力縦横が指定された場合、Crop枠の縦横と合わなければ回転する

		if (outputPrintSize != null && outputPrintSize.width > 0 && outputPrintSize.height > 0) {
			// Example: a landscape paper with a crop 300 wide and 400 high sets IsRotate; a square
			// paper never rotates.
			if (outputPrintSize.width > outputPrintSize.height) {
				if (cropRect.width() < cropRect.height()) {
					IsRotate = true;
				}
			} else if (outputPrintSize.width < outputPrintSize.height) {
				if (cropRect.width() >= cropRect.height()) {
					IsRotate = true;
				}
			}
		}

		// Rotating shifts the corner order by one, so the crop's left edge becomes the output's
		// top edge. cropRect is not swapped here, since any rotation implies a paper size and the
		// size is then replaced below.
		if(!IsRotate){
			srcArray[0] = cropPts[0].x;
			srcArray[1] = cropPts[0].y;
			srcArray[2] = cropPts[1].x;
			srcArray[3] = cropPts[1].y;
			srcArray[4] = cropPts[2].x;
			srcArray[5] = cropPts[2].y;
			srcArray[6] = cropPts[3].x;
			srcArray[7] = cropPts[3].y;
		}else{
			srcArray[0] = cropPts[1].x;
			srcArray[1] = cropPts[1].y;
			srcArray[2] = cropPts[2].x;
			srcArray[3] = cropPts[2].y;
			srcArray[4] = cropPts[3].x;
			srcArray[5] = cropPts[3].y;
			srcArray[6] = cropPts[0].x;
			srcArray[7] = cropPts[0].y;
		}
		srcPoints.put(0, 0, srcArray);

		if (outputSize != null) {
			if (outputPrintSize != null && outputPrintSize.width > 0 && outputPrintSize.height > 0) {
				// Example: paper 2000x3000 into 600x600 gives scale min(0.3, 0.2) = 0.2 and a
				// 400x600 output.
				Size resizeOutput = CalcResizeSize(outputPrintSize.width, outputPrintSize.height, outputSize.width, outputSize.height, true);
				cropRect = new RectF(0, 0, (float)resizeOutput.width, (float)resizeOutput.height);
			}
		} else {

			double targetX = cropRect.width();
			double targetY = cropRect.height();
			if(outputPrintSize != null && outputPrintSize.width > 0 && outputPrintSize.height > 0){
				// 用紙サイズとの比率で縮小
				Size dstSize = CalcResizeSize(outputPrintSize.width, outputPrintSize.height, targetX, targetY, false);
				// dstSize covers the crop at the paper's aspect, so it is never smaller than the
				// crop on either axis.
				double baseDpiX = mResolutionThreshold;        // 上限の解像度
				double baseDpiY = mResolutionThreshold;        // 上限の解像度
				double inchX = outputPrintSize.width / 360.0;           // エンジン印字可能な用紙サイズ
				double inchY = outputPrintSize.height / 360.0;          // エンジン印字可能な用紙サイズ
				double printDpiX = dstSize.width / inchX;               // 設定された用紙サイズでのDPI
				double printDpiY = dstSize.height / inchY;              // 設定された用紙サイズでのDPI

				double printDpi = 0;
				if (printDpiX > printDpiY) {
					printDpi = printDpiX;
				} else {
					printDpi = printDpiY;
				}
				// Example with 240: paper 3600x5400 gives 10 and 15 by this division; a 4000x6000
				// crop covers it at 4000x6000, giving 400 on both axes, so the target becomes
				// 2400x3600 and the refit yields 2400x3600.
				if (printDpi > baseDpiX) {
					targetX = inchX * baseDpiX;
					targetY = inchY * baseDpiY;
                    dstSize = CalcResizeSize(outputPrintSize.width, outputPrintSize.height, targetX, targetY, false);
				}
				cropRect = new RectF(0, 0, (float)dstSize.width, (float)dstSize.height);
			}else{
				// 登録用紙サイズで解像度を判定
				double baseDpiX = mResolutionThreshold;        // 上限の解像度
				// Uses the registered paper size from the constructor and scales the whole crop by
				// threshold over the larger value. Example: a 4000x3000 crop on 3600x5400 gives
				// 400 and 200; with 240 the rate is 0.6 and the crop becomes 2400x1800.
				double inchX = mCurrentPaperSize.width / 360.0;           // エンジン印字可能な用紙サイズ
				double inchY = mCurrentPaperSize.height / 360.0;          // エンジン印字可能な用紙サイズ
				double printDpiX = targetX / inchX;               // 設定された用紙サイズでのDPI
				double printDpiY = targetY / inchY;              // 設定された用紙サイズでのDPI

				double printDpi = 0;
				if (printDpiX > printDpiY) {
					printDpi = printDpiX;
				} else {
					printDpi = printDpiY;
				}
				if (printDpi > baseDpiX) {
					double rate = baseDpiX / printDpi;
					targetX *= rate;
					targetY *= rate;
					cropRect = new RectF(0, 0, (float)targetX, (float)targetY);
				}
			}
		}

		// Destination corners follow srcArray's order: top-left, bottom-left, bottom-right,
		// top-right of a rectangle cropRect wide and high.
		dstArray[0] = 0;
		dstArray[1] = 0;
		dstArray[2] = 0;
		dstArray[3] = cropRect.height();
		dstArray[4] = cropRect.width();
		dstArray[5] = cropRect.height();
		dstArray[6] = cropRect.width();
		dstArray[7] = 0;
		dstPoints.put(0, 0, dstArray);

		Mat perspectiveTransform = Imgproc.getPerspectiveTransform(srcPoints, dstPoints);

		// The float size is truncated to whole pixels, and the input's type is kept.
		ImageOutput = new Mat((int)cropRect.height(), (int)cropRect.width(), inputImage.type());

		Imgproc.warpPerspective(inputImage, ImageOutput, perspectiveTransform, ImageOutput.size());

		srcPoints.release();
		dstPoints.release();
		perspectiveTransform.release();

		return ImageOutput;
	}


	////////////////////////////////////////////////////////
	//
	//	プレビュー用画像の作成（校正用）
	//
	////////////////////////////////////////////////////////
	public void MakePreviewImageRAW(double targetWidth, double targetHeight){
		// Loads the original and builds the RAW preview only once; later calls with other targets
		// keep the first preview. The preview fits inside the target with its aspect kept, and a
		// smaller image is enlarged.
		if(mMatPreview[PREVIEW_TYPE_RAW] == null){
			GetMat();
			if(mMatOriginal != null){
				mMatPreview[PREVIEW_TYPE_RAW] = ResizeMat(mMatOriginal, targetWidth, targetHeight);
			}
		}
	}

	public void MakePreviewImageCROP(
			PointF[]						cropPoints,
			Size							cropPaperSize,					// CROP時の用紙サイズ (null: 解像度基準)
			Size							setPrinterResolution
	)
	{
		// Scale 1 because cropPoints are in RAW preview coordinates; setPrinterResolution becomes
		// GetCropImage's outputSize, so with a paper size the preview takes the paper's aspect
		// inside it. Does nothing before MakePreviewImageRAW.
		float 	fScale = 1.0f;
		if(mMatPreview[PREVIEW_TYPE_RAW] != null){
			if(mMatPreview[PREVIEW_TYPE_CROP] != null){
				mMatPreview[PREVIEW_TYPE_CROP].release();
				mMatPreview[PREVIEW_TYPE_CROP] = null;
			}
			mMatPreview[PREVIEW_TYPE_CROP] = MakeCropImage(
					mMatPreview[PREVIEW_TYPE_RAW], cropPoints, fScale,
					cropPaperSize,
					setPrinterResolution
			);
		}
	}

	/**
	 * Other types rebuild the PWC slot from the crop preview, or from RAW when no crop exists, and
	 * a nonzero result leaves that slot null; with type 0 a nonzero result keeps the old BCSC
	 * preview.
	 */
	public void MakePreviewImagePWC(int type)
	{
		// 0の場合はBCSC後のプレビューにPWCを行う
		if(type == 0){
			SDIC_MAT_PTR	out_ImagePtr = new SDIC_MAT_PTR();
			if(SDIC_PWC.PaperWhiteCorrection(mMatPreview[PREVIEW_TYPE_BCSC], out_ImagePtr) == 0){
				mMatPreview[PREVIEW_TYPE_BCSC].release();
				mMatPreview[PREVIEW_TYPE_BCSC] = out_ImagePtr.getMat();
			}
		}else{
			if(mMatPreview[PREVIEW_TYPE_RAW] != null){
				if(mMatPreview[PREVIEW_TYPE_PWC] != null){
					mMatPreview[PREVIEW_TYPE_PWC].release();
					mMatPreview[PREVIEW_TYPE_PWC] = null;
				}
				Mat srcMat;
				if(mMatPreview[PREVIEW_TYPE_CROP] != null){
					srcMat = mMatPreview[PREVIEW_TYPE_CROP];
				}else{
					srcMat = mMatPreview[PREVIEW_TYPE_RAW];
				}
				SDIC_MAT_PTR	out_ImagePtr = new SDIC_MAT_PTR();
				if(SDIC_PWC.PaperWhiteCorrection(srcMat, out_ImagePtr) == 0){
					mMatPreview[PREVIEW_TYPE_PWC] = out_ImagePtr.getMat();
				}
			}
		}
	}

	/**
	 * Drops the source, small result and partial mask so the next MakePreviewImageBCSC_Init
	 * rebuilds the source; the whole-image mask, blurred mask and BCSC preview are kept.
	 */
	public void ResetPreviewImageBCSC()
	{
		if(mMatPreview[PREVIEW_TYPE_BCSC_SRC] != null){
			mMatPreview[PREVIEW_TYPE_BCSC_SRC].release();
			mMatPreview[PREVIEW_TYPE_BCSC_SRC] = null;
		}

		if(mMatPreview[PREVIEW_TYPE_BCSC_DST] != null){
			mMatPreview[PREVIEW_TYPE_BCSC_DST].release();
			mMatPreview[PREVIEW_TYPE_BCSC_DST] = null;
		}

		if(mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT] != null){
			mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT].release();
			mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT] = null;
		}
	}


	/**
	 * Once a small result exists, it is shrunk by the small-preview rate into the new source, so
	 * later corrections build on it; before that the source comes from the given type. Both paths
	 * end with no partial mask.
	 */
	public void SiwtchPreviewImageBCSC(int type) {

		if(mMatPreview[PREVIEW_TYPE_BCSC_DST] != null) {
			// 一度演算したあとは、BCSC_DSTで作成する
			if (mMatPreview[PREVIEW_TYPE_BCSC_SRC] != null) {
				mMatPreview[PREVIEW_TYPE_BCSC_SRC].release();
				mMatPreview[PREVIEW_TYPE_BCSC_SRC] = null;
			}
            MakePreviewImageBCSC_Init(PREVIEW_TYPE_BCSC_DST, true);

        }else{

			// まだ補正をしていない場合、補正前のプレビューを作成する。
            MakePreviewImageBCSC_Init(type, true);

		}

		if(mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT] != null) {
			mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT].release();
			mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT] = null;
		}
	}

	/**
	 * Applies every parameter of one set to a clone of the slot named by the set's image type and
	 * stores the result as the BCSC preview; the clone may be released and replaced inside
	 * MakeImageBCSC.
	 */
	public void MakePreviewBCSC(CropImageActivity.CorrectionParamSet correctSet) {

		Mat srcMat = mMatPreview[correctSet.GetImageType()].clone();
		if(mMatPreview[PREVIEW_TYPE_BCSC] != null) {
			mMatPreview[PREVIEW_TYPE_BCSC].release();
			mMatPreview[PREVIEW_TYPE_BCSC] = null;
		}

		mMatPreview[PREVIEW_TYPE_BCSC] = MakeImageBCSC(srcMat, correctSet);

	}

	/**
	 * Applies each parameter in order, each with its own mask: all 255 for whole-image entries, or
	 * the recorded strokes drawn on a bitmap of the recorded preview size, blurred by
	 * SDIC_BCSC.MakeMask and resized to the image. workMat is owned by this method: when
	 * BCSCorrection returns 0 it is released and replaced, so the returned Mat may differ from the
	 * one passed in.
	 */
	private Mat MakeImageBCSC(Mat workMat, CropImageActivity.CorrectionParamSet correctSet){

		Mat maskMat = null;

		if(correctSet == null || correctSet.Size() <= 0) {
			// 補正量の実績がない場合、終了
			return workMat;
		}

		for(int c = 0; c < correctSet.Size(); c++) {

			CropImageActivity.CorrectionParam correct = correctSet.GetParam(c);
			if (correct.GetMaskType() == true) {
				// 全体補正：全面白のマスク
				maskMat = new Mat(workMat.rows(), workMat.cols(), CvType.CV_8U);
				maskMat.setTo(Scalar.all(255));

			} else {

				// マスクを作成
				Point corrImageSize = correct.GetPreviewImageSize();
				int mw = corrImageSize.x;
				int mh = corrImageSize.y;

				Bitmap bmpMk = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888);
				if (bmpMk != null) {
					Canvas canMk = new Canvas(bmpMk);
					if (canMk != null) {

						// Pathを取得
						Path pathMk = new Path();
						List<List<PointF>> arrayPoints = correct.GetPointArray();
						for (List<PointF> pl : arrayPoints) {
							if (pl.size() > 0) {
								// Pointを取得
								PointF m = pl.get(0);
								float scale = correct.GetScale();
								// Points are divided by the entry's scale before drawing; scale 2
								// puts a point at (100, 60) at (50, 30). Each list starts a new
								// subpath.
								pathMk.moveTo(m.x / scale, m.y / scale);
								for (int i = 1; i < pl.size(); i++) {
									PointF p = pl.get(i);
									pathMk.lineTo(p.x / scale, p.y / scale);
								}
							}
						}

						if (!pathMk.isEmpty()) {

							// マスク用のPaint作成
							Paint paint = new Paint();
							float strokeWidth = correct.GetStrokeWidth();
							paint.setStyle(Paint.Style.STROKE);
							paint.setColor(0xffffffff);        // 白色
							paint.setStrokeCap(Paint.Cap.ROUND);
							paint.setStrokeWidth(strokeWidth);

							// Bitmapにマスクを作成
							canMk.drawPath(pathMk, paint);

							Mat matMK = new Mat();
							Utils.bitmapToMat(bmpMk, matMK);
							// Utils.bitmapToMat yields RGBA, so the gray conversion maps white
							// stroke pixels to 255 and the transparent background to 0.
							Imgproc.cvtColor(matMK, matMK, Imgproc.COLOR_BGR2GRAY);

							// マスクをぼかす
							float maskRadius = 12.0f;
							SDIC_MAT_PTR out_MaskPtr = new SDIC_MAT_PTR();
							SDIC_BCSC.MakeMask(matMK, out_MaskPtr, (int) maskRadius);
							matMK.release();

							maskMat = out_MaskPtr.getMat();


						}

						// The bitmap is recycled whether or not a stroke was drawn.
						bmpMk.recycle();

						// マスクのサイズが処理対象の画像サイズと違う場合はリサイズする
						// With no stroke drawn there is no mask, and the correction below is skipped.
						int workWidth = workMat.cols();
						int workHeight = workMat.rows();
						if (maskMat != null && (workWidth != mw || workHeight != mh)) {
							Imgproc.resize(maskMat, maskMat, new Size(workWidth, workHeight), 0, 0, Imgproc.INTER_CUBIC);
						}
					}
				}
			}

			// The mask is released after each entry so the next builds its own; a nonzero result
			// keeps workMat as it was.
			if(maskMat != null) {

				// 補正
				SDIC_MAT_PTR	out_ImagePtr = new SDIC_MAT_PTR();
				if(SDIC_BCSC.BCSCorrection(workMat, maskMat, out_ImagePtr,
						correct.GetBcscBValue(),
						correct.GetBcscCValue(),
						correct.GetBcscSValue())
				== 0){
					workMat.release();
					workMat = out_ImagePtr.getMat();
				}

				maskMat.release();
				maskMat = null;
			}
		}

		return workMat;
	}

	/**
	 * For the small preview the source is built only when none exists, so repeated calls reuse it
	 * and its masks; the full-size path rebuilds it on every call.
	 */
	public void MakePreviewImageBCSC_Init(int type, boolean bCorrection) {

		if(bCorrection == true) {
			if (mMatPreview[PREVIEW_TYPE_BCSC_SRC] == null) {
				MakePreviewImageBCSC_MakeSRC(type, bCorrection);
			}
		}else{
			// 実寸プレビュー
			MakePreviewImageBCSC_MakeSRC(type, bCorrection);
		}
	}

	/**
	 * Corrects the current source with the whole-image mask, or with the blurred partial mask when
	 * maskType is PREVIEW_TYPE_BCSC_MSK_PRT and a partial mask exists. A small run writes the DST
	 * slot and a full-size run the BCSC slot; nothing happens without a source.
	 */
	public void MakePreviewImageBCSC_Exec(int maskType, boolean bSmallPreview,
			float in_dBrightness,
			float in_dContrast,
			float in_dSaturation,
			float previewScale
	){

		if (mMatPreview[PREVIEW_TYPE_BCSC_SRC] != null) {

			if(mMatPreview[PREVIEW_TYPE_BCSC_DST] != null){
				mMatPreview[PREVIEW_TYPE_BCSC_DST].release();
				mMatPreview[PREVIEW_TYPE_BCSC_DST] = null;
			}

			if(maskType == PREVIEW_TYPE_BCSC_MSK_PRT){	// 部分補正処理のマスクが指定された場合
				if(mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT] != null){
					Mat maskMat = null;
					// The small run blurs a copy of the partial mask shrunk to the small source's
					// size and reuses it until DetectEdge or a full-size run clears it; full-size
					// always blurs a fresh clone.
					if(bSmallPreview){
						// ぼかし後のマスクが無い場合のみ作成する
						if(mMatPreview[PREVIEW_TYPE_BCSC_MSK_PSM] == null){
							maskMat = ResizeMatSmallPreviewSize(PREVIEW_TYPE_BCSC_MSK_PRT);
						}
					}else{
						if(mMatPreview[PREVIEW_TYPE_BCSC_MSK_PSM] != null){
							mMatPreview[PREVIEW_TYPE_BCSC_MSK_PSM].release();
							mMatPreview[PREVIEW_TYPE_BCSC_MSK_PSM] = null;
						}
						maskMat = mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT].clone();
					}

					if(maskMat != null){
						// マスクをぼかす
						float maskRadius = 12.0f / mDensity;
						SDIC_MAT_PTR out_MaskPtr = new SDIC_MAT_PTR();
						SDIC_BCSC.MakeMask(maskMat, out_MaskPtr, (int)maskRadius);
						maskMat.release();
						mMatPreview[PREVIEW_TYPE_BCSC_MSK_PSM] = out_MaskPtr.getMat();
					}

					SDIC_MAT_PTR out_ImagePtr = new SDIC_MAT_PTR();
					if (SDIC_BCSC.BCSCorrection(mMatPreview[PREVIEW_TYPE_BCSC_SRC], mMatPreview[PREVIEW_TYPE_BCSC_MSK_PSM],
												out_ImagePtr,
												in_dBrightness,
												in_dContrast,
												in_dSaturation) == 0) {
						// Only the BCSC slot needs releasing here, since the DST slot was cleared
						// at the top of this method.
						if(!bSmallPreview && mMatPreview[PREVIEW_TYPE_BCSC] != null) mMatPreview[PREVIEW_TYPE_BCSC].release();
						mMatPreview[bSmallPreview ? PREVIEW_TYPE_BCSC_DST : PREVIEW_TYPE_BCSC] = out_ImagePtr.getMat();
					}
				}
			}else{
				// 全体補正
				SDIC_MAT_PTR out_ImagePtr = new SDIC_MAT_PTR();
				if (SDIC_BCSC.BCSCorrection(mMatPreview[PREVIEW_TYPE_BCSC_SRC], mMatPreview[PREVIEW_TYPE_BCSC_MSK_ALL],
											out_ImagePtr,
											in_dBrightness,
											in_dContrast,
											in_dSaturation) == 0) {
					if(!bSmallPreview && mMatPreview[PREVIEW_TYPE_BCSC] != null) mMatPreview[PREVIEW_TYPE_BCSC].release();
					mMatPreview[bSmallPreview ? PREVIEW_TYPE_BCSC_DST : PREVIEW_TYPE_BCSC] = out_ImagePtr.getMat();
				}
			}
		}
	}

	/**
	 * The whole-image mask is recreated at the source's size on both paths. The small path drops
	 * the partial mask, while the full-size path keeps it and resizes it to the source.
	 */
	private void MakePreviewImageBCSC_MakeSRC(int type, boolean bCorrection) {	// true:縮小プレビュー false:実寸


		if(mMatPreview[PREVIEW_TYPE_BCSC_SRC] != null){
			mMatPreview[PREVIEW_TYPE_BCSC_SRC].release();
		}

		if(bCorrection == true) {

			// 縮小したプレビュー画像を元画像にする
			mMatPreview[PREVIEW_TYPE_BCSC_SRC] = ResizeMatSmallPreviewSize(type);

			MakePreviewImageBCSC_MakeMSK(PREVIEW_TYPE_BCSC_MSK_ALL);	// 元画像サイズに一致

			if(mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT] != null) {
				mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT].release();
				mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT] = null;
			}
		}else{
			mMatPreview[PREVIEW_TYPE_BCSC_SRC] = mMatPreview[type].clone();
			MakePreviewImageBCSC_MakeMSK(PREVIEW_TYPE_BCSC_MSK_ALL);	// 元画像サイズに一致
			MakePreviewImageBCSC_PartMSK();
		}

	}

	/**
	 * Returns a new Mat the caller owns, shrunk with INTER_AREA; 1200x900 at rate 2 gives 600x450.
	 */
	private Mat ResizeMatSmallPreviewSize(int type) {

		Mat dstMat = new Mat();
		// small preview 比率で縮小
		Imgproc.resize(mMatPreview[type], dstMat, new Size((double) (mMatPreview[type].width()/mSmallPreviewRate), (double) (mMatPreview[type].height()/mSmallPreviewRate)), 0, 0, Imgproc.INTER_AREA);

		return dstMat;

	}

	/**
	 * Sizes the mask from the current source, so the source must exist before this runs.
	 */
	private void MakePreviewImageBCSC_MakeMSK(int maskType) {

		if(mMatPreview[maskType] != null){
			mMatPreview[maskType].release();
		}
		mMatPreview[maskType] = new Mat( mMatPreview[PREVIEW_TYPE_BCSC_SRC].rows(),
										 mMatPreview[PREVIEW_TYPE_BCSC_SRC].cols(), CvType.CV_8U);

		// 色を初期化（すべて白にする）
		MakePreviewImageBCSC_InitMSK(maskType);

	}

	private void MakePreviewImageBCSC_InitMSK(int maskType){

		if(mMatPreview[maskType] != null){
			mMatPreview[maskType].setTo(Scalar.all(255));
		}

	}

	/**
	 * Resizes the partial mask to the source with cubic interpolation only when their sizes
	 * differ; without a partial mask it does nothing.
	 */
	private void MakePreviewImageBCSC_PartMSK() {

		if(mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT] != null) {
			// 画像サイズを確認してあうようにリサイズ
			// ≠のときのみ処理
			if(mMatPreview[PREVIEW_TYPE_BCSC_SRC].width() != mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT].width()
			|| mMatPreview[PREVIEW_TYPE_BCSC_SRC].height() != mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT].height()) {
				Mat maskMat = new Mat();
				Imgproc.resize(mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT], maskMat, new Size(mMatPreview[PREVIEW_TYPE_BCSC_SRC].width(), mMatPreview[PREVIEW_TYPE_BCSC_SRC].height()), 0, 0, Imgproc.INTER_CUBIC);
				// 元はリリースして、リサイズされた画像をいれる
				mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT].release();
				mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT] = maskMat;
			}
		}
	}


	////////////////////////////////////////////////////////
	//
	//	プレビュー用画像の取得
	//
	////////////////////////////////////////////////////////
	public Bitmap GetPreviewImage(int type){
		// Returns a new RGB Bitmap, or null for an empty slot. Reading the DST slot first enlarges
		// it in place to the crop preview's size, so it needs a crop preview, and later reads see
		// the enlarged Mat.
		Bitmap bmpPreview = null;

		if(mMatPreview[type] != null){

			if(type == PREVIEW_TYPE_BCSC_DST){
				// 縮小して補正しているため、表示するときにはCrop画像のサイズに拡大しておく
				if((mMatPreview[type].width() != mMatPreview[PREVIEW_TYPE_CROP].width())
						|| (mMatPreview[type].height() != mMatPreview[PREVIEW_TYPE_CROP].height())){
					Mat tmpMat = new Mat();
					Imgproc.resize(mMatPreview[type], tmpMat,
							new Size(mMatPreview[PREVIEW_TYPE_CROP].width(), mMatPreview[PREVIEW_TYPE_CROP].height()),
							0, 0, Imgproc.INTER_CUBIC);

					// 元はリリースして、リサイズされた画像をいれる
					mMatPreview[type].release();
					mMatPreview[type] = tmpMat;
				}
			}

			bmpPreview = ConvertMatToBitmap(mMatPreview[type]);
		}

		return bmpPreview;
	}

	/**
	 * Turns a drawn mask bitmap into contour point lists and keeps its gray image as the partial
	 * mask, dropping any blurred mask so it is rebuilt. RETR_LIST returns inner and outer outlines
	 * as one flat list.
	 */
	public List<List<PointF>> DetectEdge(Bitmap bitmap)
	{
		if(mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT] != null) {
			mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT].release();
		}

		Mat matInputOBJ = new Mat();
		Utils.bitmapToMat(bitmap, matInputOBJ);
		Mat gray = new Mat();
		Imgproc.cvtColor(matInputOBJ, gray, Imgproc.COLOR_BGR2GRAY);

		Mat hierarchy = new Mat();
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();

		int mode = Imgproc.RETR_LIST;
		Mat mat = new Mat();
		// Contours are found on a clone so gray, which is kept as the mask, is not the Mat handed
		// to findContours.
		mat = gray.clone();
		Imgproc.findContours(mat, contours, hierarchy, mode, Imgproc.CHAIN_APPROX_TC89_L1);
		mat.release();

		List<List<PointF>> pa = new ArrayList<List<PointF>>();

		for(int i = 0; i < contours.size(); i++){
			MatOfPoint pts = contours.get(i);
			List<org.opencv.core.Point> ptsl = pts.toList();
			List<PointF> pl = new ArrayList<PointF>();
			for(org.opencv.core.Point pt : ptsl){
				PointF ptf = new PointF((float)pt.x, (float) pt.y);
				pl.add(ptf);
			}
			pa.add(pl);
		}

		// 校正用マスク画像として保存
		mMatPreview[PREVIEW_TYPE_BCSC_MSK_PRT] = gray;

		if(mMatPreview[PREVIEW_TYPE_BCSC_MSK_PSM] != null){
			mMatPreview[PREVIEW_TYPE_BCSC_MSK_PSM].release();
			mMatPreview[PREVIEW_TYPE_BCSC_MSK_PSM] = null;
		}

		matInputOBJ.release();
		return pa;
	}

	/**
	 * Finds four corners on a copy of the RAW preview fitted inside 640x640, retrying edge
	 * detection with thresholds 200, 190 and so on down to 50 until a candidate spans more than
	 * DETECT_AREA_RATIO of the height and, when it has over four points, its rotated bounding box
	 * lies inside the image. If no attempt passes, the last candidate is still used when it has at
	 * least four points. Corners come back top-left, bottom-left, bottom-right, top-right in RAW
	 * preview coordinates.
	 */
	public PointF[] GetCornerPoints()
	{
		PointF[]	CropPoints = null;
		if(mMatPreview[PREVIEW_TYPE_RAW] != null){
			Mat matImage = ResizeMat(mMatPreview[PREVIEW_TYPE_RAW], 640, 640);
			if(matImage != null){
				MatOfPoint2f pts = null;

				int threshold = 200;
				while(threshold >= 50){
					pts = DetectEdge(matImage, threshold);
					if (pts != null) {

						boolean bContour = false;
						int nXdmin = matImage.rows();
						int nXdmax = 0;

						// Candidates with three or fewer points go straight to the next threshold.
						if(3 < pts.rows()){
							if (4 == pts.rows()) {
								org.opencv.core.Point[] lp = pts.toArray();
								for (int n = 0; n < 4; n++) {
									nXdmin = (int)((nXdmin < lp[n].y) ? nXdmin : lp[n].y);
									nXdmax = (int)((nXdmax > lp[n].y) ? nXdmax : lp[n].y);
								}
							} else {
								// With more than four points the candidate is replaced by the
								// corners of its minimum-area rotated rectangle, and a corner on
								// or past the image border rejects it.
								RotatedRect rc = Imgproc.minAreaRect(pts);
								org.opencv.core.Point[] spts = new org.opencv.core.Point[4];
								rc.points(spts);

								List<org.opencv.core.Point> lp = pts.toList();

								int n;
								for (n = 0; n < 4; n++) {
									if (spts[n].x <= 0 || spts[n].y <= 0) {
										bContour = true;
										break;
									}
									if (spts[n].x >= matImage.cols() || spts[n].y >= matImage.rows()) {
										bContour = true;
										break;
									}
									lp.set(n, spts[n]);

									nXdmin = (int)((nXdmin < lp.get(n).y) ? nXdmin : lp.get(n).y);
									nXdmax = (int)((nXdmax > lp.get(n).y) ? nXdmax : lp.get(n).y);
								}
								List<org.opencv.core.Point> newp = new ArrayList<org.opencv.core.Point>();
								pts.release();
								pts = new MatOfPoint2f();
								for(int i = 0; i < n; i++){
									newp.add(lp.get(i));
								}
								pts.fromList(newp);
							}
							if (!bContour) {
								// Example: on a 640-high image, corners with y from 40 to 600 give
								// 560 / 640 = 0.875, above 0.8, so the search stops.
								float areaRatio = (float) (nXdmax - nXdmin) / (float) matImage.rows();
								if (DETECT_AREA_RATIO < areaRatio) {
									// 領域判定OK
								} else {
									// 領域が小さいので最外郭の矩形じゃない可能性がある
									// 閾値を変えてもう一度実行する
									bContour = true;
								}
							}

							// 実行で抜ける
							if (!bContour)
								break;
						}
					}
					// 閾値を下げて再実行
					threshold -= 10;
				}

				if (pts != null) {
					if(pts.rows() >= 4){
						CropPoints = new PointF[] { new PointF(), new PointF(), new PointF(), new PointF() };

						List<org.opencv.core.Point> lp = pts.toList();
						Collections.sort(lp, new SortPoints());

						if(lp.get(0).x < lp.get(1).x){
							CropPoints[0].x = (float)lp.get(0).x;
							CropPoints[0].y = (float)lp.get(0).y;
							CropPoints[3].x = (float)lp.get(1).x;
							CropPoints[3].y = (float)lp.get(1).y;
						}else{
							CropPoints[0].x = (float)lp.get(1).x;
							CropPoints[0].y = (float)lp.get(1).y;
							CropPoints[3].x = (float)lp.get(0).x;
							CropPoints[3].y = (float)lp.get(0).y;
						}
						if(lp.get(2).x < lp.get(3).x){
							CropPoints[1].x = (float)lp.get(2).x;
							CropPoints[1].y = (float)lp.get(2).y;
							CropPoints[2].x = (float)lp.get(3).x;
							CropPoints[2].y = (float)lp.get(3).y;
						}else{
							CropPoints[1].x = (float)lp.get(3).x;
							CropPoints[1].y = (float)lp.get(3).y;
							CropPoints[2].x = (float)lp.get(2).x;
							CropPoints[2].y = (float)lp.get(2).y;
						}

						// 縦横比を保って縮小しているので、高さの比率だけでスケールを求める
						float scale = (float)mMatPreview[PREVIEW_TYPE_RAW].rows() / (float)matImage.rows();

						// Example: a 1280x960 RAW preview fitted to 640x480 gives scale 2, so
						// (100, 50) becomes (200, 100).
						for(int i = 0; i < CropPoints.length; i++){
							CropPoints[i].x *= scale;
							CropPoints[i].y *= scale;
						}
					}
					pts.release();
				}
				matImage.release();
			}
		}
		return CropPoints;
	}

    /**
     * Runs Canny with lower threshold 1 and the given upper one, thickens edges with a 3x3
     * morphological gradient and returns DetectPoints' approximation of the largest contour, or
     * null when none is found; the caller owns the result.
     */
    private MatOfPoint2f DetectEdge(Mat mat, int threshold)
	{
		Mat edge = new Mat(mat.rows(), mat.cols(), mat.type());

		Imgproc.Canny(mat, edge, 1, threshold);

		int dilatesize = 1;
		int erodesize = 1;
		Mat element = new Mat(dilatesize * 2 + 1, erodesize * 2 + 1, CvType.CV_8U, Scalar.all(255));

		Imgproc.morphologyEx(edge, edge, Imgproc.MORPH_GRADIENT, element, new org.opencv.core.Point(-1, -1), 1);

		Mat hierarchy = new Mat();
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();

		Imgproc.findContours(edge, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_TC89_L1);
		MatOfPoint2f pts = null;
		if (contours.size() > 0){
			pts = DetectPoints(contours, hierarchy);
		}
		hierarchy.release();
		element.release();
		edge.release();

		return pts;
	}

	/**
	 * Walks the contours from index 0 along next links, which with RETR_LIST reaches every
	 * contour, keeps the one with at least four points and the largest area, then approximates it
	 * at epsilons 400, 350 and so on down to 50 until it has four or more vertices. With no
	 * qualifying contour, contour 0 is used; with no epsilon reaching four, the result at 50 is
	 * returned.
	 */
	private MatOfPoint2f DetectPoints(List<MatOfPoint> contours, Mat hierarchy)
	{

		// 取得したアウトライン全ての内、pointが4つ以上でもっとも大きなアウトライン
		int[][] nest = new int[hierarchy.cols()][];
		for(int i = 0; i < hierarchy.cols(); i++){
			nest[i] = new int[4];
			// Each entry is four ints: next, previous, first child and parent, where -1 ends a
			// chain.
			hierarchy.get(0, i, nest[i]);
		}

		double nest_area_max = 0;
		int nest_cont = 0;
		// hierarchyの0番目は次の輪郭のインデックス
		for (int now = 0; now >= 0 ; now = nest[now][0]) {
			MatOfPoint cont = contours.get(now);
			if(cont.rows() >= 4){
				double nest_area_tmp = Imgproc.contourArea(cont);
				if(nest_area_max < nest_area_tmp) {
					nest_area_max = nest_area_tmp;
					nest_cont = now;
				}
			}
		}

		MatOfPoint cont = contours.get(nest_cont);
		MatOfPoint2f curve = new MatOfPoint2f(cont.toArray());

		MatOfPoint2f approxCurve = new MatOfPoint2f();

		// 輪郭と4頂点の距離の下限を大きい数字から少しずつ小さくしながら四角形で近似
		int threshold = 400;
		while(threshold >= 50){
			// Approximate contour by polygon
			Imgproc.approxPolyDP(curve, approxCurve, threshold, true);
			//  四角形ぐらいに近似できたら終わり
			if(approxCurve.rows() >= 4){
				break;
			}
			threshold -= 50;
		}

		return approxCurve;
	}

	/**
	 * Frees every Mat held; paths and cached crop inputs stay, and calling MakePreviewImageRAW
	 * again reloads the original.
	 */
	public void ReleaseImageCollect(){
		if(mMatOriginal != null)	{
			mMatOriginal.release();
			mMatOriginal = null;
		}

		for(int i = 0; i < PREVIEW_TYPE_COUNT; i++){
			if(mMatPreview[i] != null){
				mMatPreview[i].release();
				mMatPreview[i] = null;
			}
		}

		if(mMatEditCROP != null){
			mMatEditCROP.release();
			mMatEditCROP = null;
		}

		if(mMatEditPWC != null){
			mMatEditPWC.release();
			mMatEditPWC = null;
		}

		if(mMatEditBCSC != null){
			mMatEditBCSC.release();
			mMatEditBCSC = null;
		}
	}
	/**
	 * Reads mLoadPath once with IMREAD_UNCHANGED, flattens four-channel images and turns the
	 * result upright from the orientation tag; later calls return the cached Mat.
	 */
	private Mat GetMat(){
		if(mMatOriginal == null){

			Mat inMat = Imgcodecs.imread(mLoadPath, Imgcodecs.IMREAD_UNCHANGED);

			/////////////////////////////////////////// PNG ALPHA treatment
			if(inMat.channels() == 4){
				// Four-channel input is flattened onto black by multiplying each colour by alpha
				// divided by 255, so an opaque pixel keeps its colour.
				List<Mat> matMvList = new ArrayList<Mat>();
				Core.split(inMat, matMvList);

				inMat.release();

				Mat matAlpha32f = new Mat();

				//マルチチャンネルマットのアルファチャンネルを計算用に変換
				matMvList.get(3).convertTo(matAlpha32f, CvType.CV_32FC1);
				matMvList.get(3).release();
				matMvList.remove(3);

				//個々に計算用に変換し、マルチチャンネル化
				matAlpha32f.convertTo(matAlpha32f, CvType.CV_32FC1, 1.0d / 255.0d);
				List<Mat> tmp_a = new ArrayList<Mat>();
				for( int j = 0; j < 3; j++){
					tmp_a.add(matAlpha32f);
				}
				Mat matAlpha32fc3 = new Mat();
				Core.merge(tmp_a, matAlpha32fc3);
				matAlpha32f.release();

				Mat matImg1_rgb = new Mat();
				Mat matImg1_32f = new Mat();
				Core.merge(matMvList, matImg1_rgb);
				matMvList.get(0).release();
				matMvList.get(1).release();
				matMvList.get(2).release();

				// convertTo keeps the channel count, so this gives a three-channel float Mat
				// matching the alpha Mat for mul.
				matImg1_rgb.convertTo(matImg1_32f, CvType.CV_32FC1);
				matImg1_rgb.release();

				Mat matSrc1 = matImg1_32f.mul(matAlpha32fc3);
				matImg1_32f.release();
				matAlpha32fc3.release();

				mMatOriginal = new Mat();
				matSrc1.convertTo(mMatOriginal, CvType.CV_8UC3);
				matSrc1.release();
			}else{
				mMatOriginal = inMat;
			}
			/////////////////////////////////////////// PNG ALPHA treatment

			if(mMatOriginal != null){
				ExifInterface exif = null;
				float rotate = (float) 0.0;
				try
				{
					exif = new ExifInterface(mLoadPath);
					// A missing tag or any other value, mirrored ones included, leaves rotate at
					// 0; an IOException is printed and the image kept as read.
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							rotate = (float)90.0;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							rotate = (float)180.0;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							rotate = (float)270.0;
							break;
						default:
							break;
					}

				} catch (IOException e) {
					e.printStackTrace();
				}

				// Transpose then flip around the y axis turns the image 90 degrees clockwise, and
				// transpose then flip around the x axis turns it 270; a 4000x3000 image becomes
				// 3000x4000.
				if(rotate == (float)90.0){
					Size szTr = new Size(mMatOriginal.rows(), mMatOriginal.cols());
					Mat mtr = new Mat(szTr, CvType.CV_8UC3);
					Core.transpose(mMatOriginal, mtr);
					mMatOriginal.release();
					mMatOriginal = null;
					mMatOriginal = new Mat(szTr, CvType.CV_8UC3);
					Core.flip(mtr, mMatOriginal, 1);
					mtr.release();
				}else if(rotate == (float)180.0){
					// 180 flip
					Core.flip(mMatOriginal, mMatOriginal, -1);
				}else if(rotate == (float)270.0){
					Size szTr = new Size(mMatOriginal.rows(), mMatOriginal.cols());
					Mat mtr = new Mat(szTr, CvType.CV_8UC3);
					Core.transpose(mMatOriginal, mtr);
					mMatOriginal.release();
					mMatOriginal = null;
					mMatOriginal = new Mat(szTr, CvType.CV_8UC3);
					Core.flip(mtr, mMatOriginal, 0);
					mtr.release();
				}
			}
		}

		return mMatOriginal;
	}

	/**
	 * Fits inside the target with aspect kept; 4000x3000 into 1000x1000 gives 1000x750, and
	 * smaller images are enlarged.
	 */
	private Mat ResizeMat(Mat inputImage, double targetWidth, double targetHeight)
	{

		Size resizeOutput = CalcResizeSize((double)inputImage.cols(), (double)inputImage.rows(), targetWidth, targetHeight,true);
		Mat outputImage = new Mat();

		Imgproc.resize(inputImage, outputImage, resizeOutput, 0, 0, Imgproc.INTER_AREA);

		return outputImage;
	}

	/**
	 * Example: 2000x1000 toward 500x500 gives 500x250 when isSmall (scale 0.25) and 1000x500
	 * otherwise (scale 0.5).
	 */
	private	Size CalcResizeSize(double initialScaleWidth, double initialScaleHeight, double destScaleWidth, double destScaleHeight, boolean isSmall){
		Size r = null;
		double	iw = initialScaleWidth;
		double 	ih = initialScaleHeight;
		// isSmall: 内接するサイズ、それ以外は外接するサイズ
		double scaleWRatio = destScaleWidth / iw;
		double scaleHRatio = destScaleHeight / ih;
		double scale = 1.0;
		if(isSmall){
			scale = scaleWRatio < scaleHRatio ? scaleWRatio : scaleHRatio;
		}else{
			scale = scaleWRatio > scaleHRatio ? scaleWRatio : scaleHRatio;
		}
		iw = initialScaleWidth  * scale;
		ih = initialScaleHeight * scale;

		r = new Size(iw, ih);

		return r;
	}

	/**
	 * Returns null for a null or empty Mat; otherwise swaps BGR to RGB into a temporary Mat,
	 * copies it into a new ARGB_8888 bitmap of the same size and releases the temporary.
	 */
	private Bitmap ConvertMatToBitmap(Mat matImage){
		Bitmap bmpImage = null;

		if(matImage == null || matImage.empty()) return null;
		Mat mat = new Mat(matImage.rows(), matImage.cols(), matImage.type());
		Imgproc.cvtColor(matImage, mat, Imgproc.COLOR_BGR2RGB);
		int bx = mat.cols();
		int by = mat.rows();
		bmpImage = Bitmap.createBitmap(bx, by, Bitmap.Config.ARGB_8888 );
		Utils.matToBitmap(mat, bmpImage);
		mat.release();

		return bmpImage;
	}

	/**
	 * Writes a non-empty Mat as ic_prn_ plus the given name and .png in the external storage root.
	 */
	private void DEBUG_SAVE(Mat dbg, String maskName){
		if(dbg != null){
			int sw = dbg.width();
			int sh = dbg.height();
			if(sw > 0 && sh > 0){
				File pictureFileDir = Environment.getExternalStorageDirectory();
				File save = new File(pictureFileDir.getPath(), String.format("ic_prn_%s.png", maskName));
				String savename = save.getPath();
				Imgcodecs.imwrite(savename, dbg);
			}
		}
	}

	/**
	 * Divides by 1048576 to print megabytes; used is total minus free heap and does not count heap
	 * the runtime may still claim up to max.
	 */
	private static void LogMemory(String message) {

		Runtime rt = Runtime.getRuntime();

		float maxMemory = (float)rt.maxMemory();
		float totalMemory = (float) rt.totalMemory();
		float freeMemory = (float) rt.freeMemory();		// Heap内の未使用メモリ
		float usedMemory = totalMemory - freeMemory;

		Log.d("LogMemory", String.format("max:%.2fMB total:%.2fMB free:%.2fMB used:%.2fMB %s",
				maxMemory / 1048576f, totalMemory / 1048576f, freeMemory / 1048576f, usedMemory / 1048576f, message));
	}

	/**
	 * d always logs; e, v, w and i log only while a debugger is attached.
	 */
	static class EPxLog {


		public final static void d(String tag ,String msg){
			Log.d(tag, msg);
		}

		public final static void e(String tag ,String msg){
			if(Debug.isDebuggerConnected()){
				Log.e( tag, msg );
			}
		}
		public final static void v(String tag ,String msg){
			if(Debug.isDebuggerConnected()){
				Log.v( tag, msg );
			}
		}
		public final static void w(String tag ,String msg){
			if(Debug.isDebuggerConnected()){
				Log.w( tag, msg );
			}
		}
		public final static void i(String tag, String msg){
			if (Debug.isDebuggerConnected()) {
				Log.i( tag, msg );
			}
		}
	}

}
