/*
 * Runs a three-step editing screen for a photographed document: a crop step where the user places
 * four corner points, an enhance step that switches between two renderings and can save or hand on
 * the result, and a color step where brightness, contrast and saturation sliders act on the whole
 * image or on a painted area. Nearly every action becomes a message on one static handler, which
 * forwards it to executeMessage on the current instance. Heavy image work runs on short-lived
 * threads that post a follow-up message when they finish, and the progress dialog is shown and
 * hidden through the same queue. Preview bitmaps come from an ImageCollect instance and are cached
 * in mBitmapPreview, keyed by mPreviewType. Color settings are stacked into a CorrectionParamSet
 * and, once confirmed, copied into a history list that the final print-size rendering receives,
 * and the rendered file path is returned to the caller as the result extra.
 */
package com.epson.cameracopy.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.epson.cameracopy.alt.UiCommon;
import com.epson.cameracopy.device.CameraPreviewControl;
import com.epson.cameracopy.printlayout.DocumentSizeInfo;
import com.epson.cameracopy.printlayout.RegistedDocumentSizeList;
import com.epson.mobilephone.cameracopy.R;

import epson.colorcorrection.ImageCollect;
import epson.common.Info_paper;
import epson.print.widgets.MediaInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Size;

//-------------------------------------------------------------------------------------------
// [ApplicationClass] CropImageActivity
// [Description]      Image crop activity
//-------------------------------------------------------------------------------------------
public class CropImageActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener, GestureDetector.OnDoubleTapListener
{
	// constants
	public static final String IMAGE_FILE_NAME = "image_file_name";
	/**
	 * Result extra key under which startPrintPreviewActivity returns the rendered print-data path
	 * to the calling activity.
	 */
	public static final String RESULT_COLLECTED_FILE_NAME = "corrected_file_name";

	/**
	 * Screen steps held in mActivityMode; activityModeChange swaps the toolbars for each one and
	 * onBackPressed walks them backward. The value -1 is also stored there once the activity is
	 * finishing, so it matches none of these steps.
	 */
	private static final int ACTIVITY_MODE_CROP_IMAGE = 0;
	private static final int ACTIVITY_MODE_ENHANCE_TEXT = 1;
	private static final int ACTIVITY_MODE_COLOR_ADJUSTMENT = 2;

	/**
	 * Request code for the document size picker; onActivityResult reloads the paper info when the
	 * picker returns.
	 */
	private static final int REQUEST_CODE_ORG_PAPER_SIZE_SELECT = 3;

	/**
	 * Handler message codes dispatched by executeMessage. An EXECUTE or PROC code starts
	 * background work, and that work posts the matching FINISH or QUIT code when it ends, so the
	 * UI updates that follow run from the handler rather than from the worker thread.
	 */
	private static final int MSG_PREVIEW_CROP = 801;

	private static final int MSG_SDIC_PWC_EXECUTE = 811;
	private static final int MSG_SDIC_PWC_FINISH = 812;

	private static final int MSG_SDIC_BCSC_RESET = 823;
	private static final int MSG_SDIC_BCSC_FIX_PROC = 824;
	private static final int MSG_SDIC_BCSC_FIX_CANCEL = 825;
	private static final int MSG_SDIC_BCSC_FIX_QUIT = 826;
	private static final int MSG_SDIC_BCSC_PWC_EXECUTE = 827;
	private static final int MSG_SDIC_BCSC_PWC_FINISH = 828;
	
	/**
	 * Button layouts understood by MessageBox: YES_NO shows two buttons, OK shows only a positive
	 * button, and CANCEL shows only a negative button.
	 */
	private static final int MESSAGE_BOX_TYPE_YES_NO = 101;
	private static final int MESSAGE_BOX_TYPE_OK = 102;
	private static final int MESSAGE_BOX_TYPE_CANCEL = 103;

	/**
	 * Public, unlike the other codes. executeMessage handles the edge code by re-detecting the
	 * mask edge and the action-down code by cancelling the hint toast.
	 */
	public static final int MSG_PREVIEW_EDGE_DETECTION = 301;
	public static final int MSG_PREVIEW_TOUCH_EVENT_ACTION_DOWN = 311;

	/**
	 * Startup pair: LOAD_PHOTO renders the raw preview on a thread, and LOAD_FINISH installs it in
	 * the view together with the corner points.
	 */
	private static final int MSG_PREVIEW_LOAD_PHOTO = 911;
	private static final int MSG_PREVIEW_LOAD_FINISH = 912;

	/**
	 * Posted before and after each background job so that the progress dialog is shown and
	 * dismissed through the queue.
	 */
	private static final int MSG_PREVIEW_LOAD_DIALOG_SHOW = 901;
	private static final int MSG_PREVIEW_LOAD_DIALOG_DISMISS = 902;

	private static final int MSG_PREVIEW_PRINT_PREVIEW_EXECUTE = 841;
	private static final int MSG_PREVIEW_PRINT_PREVIEW_FINISH = 842;
	private static final int MSG_PREVIEW_SAVE_EXECUTE = 831;
	private static final int MSG_PREVIEW_SAVE_FINISH = 832;
	/**
	 * Subfolder name passed to getExternalFilesDir to get the print-data cache folder.
	 */
	private static final String ICPD_FOLDER_PRINT_DATA = "ic";

	/**
	 * Hidden tuning menu: MSG_DEBUG_MODE opens a list whose entries post one of the other two
	 * codes.
	 */
	private static final int MSG_DEBUG_MODE = 390;
	private static final int MSG_DEBUG_RESOLUTION_THRESHOLD = 391;
	private static final int MSG_DEBUG_SMALL_PREVIEW_RATE = 392;

	/**
	 * Maximum of each color slider. Progress from 0 to 10 is mapped to effect values in
	 * SeekBarTracking and when the defaults are computed in onCreate.
	 */
	private static final int SEEK_BAR_STEP = 10;

	// layout items
	private FrameLayout mCropImageFrameLayout = null;
	private Button mButtonBack = null;
	private Button mButtonDocSize = null;
	private Button mButtonColorAdjustment = null;
	private Button mButtonSave = null;
	private Button mButtonReset = null;
	private Button mButtonExecute = null;
	private TextView mTitleText = null;
	private RelativeLayout mImageCollectLayout = null;

	private LinearLayout mImageCollectPreviewLayout = null;
	private ImageCollectView mImageCollectView = null;
	private TextView mImageCollectPaperSizeInfo = null;
	private Button mImageCollectPalletButton = null;

	private LinearLayout mImageCollectSwitchLayout = null;
	private RadioGroup mImageCollectSwitch = null;
	private RadioButton mImageCollectSwitchLeft = null;
	private RadioButton mImageCollectSwitchRight = null;

	private LinearLayout mImageCollectPalletLayout = null;

	private LinearLayout mImageCollectAdjustmentBrightness = null;
	private TextView mImageCollectAdjustmentBrightnessTitle = null;
	private SeekBar mImageCollectAdjustmentBrightnessSeekBar = null;
	private LinearLayout mImageCollectAdjustmentContrast = null;
	private TextView mImageCollectAdjustmentContrastTitle = null;
	private SeekBar mImageCollectAdjustmentContrastSeekBar = null;
	private LinearLayout mImageCollectAdjustmentSaturation = null;
	private TextView mImageCollectAdjustmentSaturationTitle = null;
	private SeekBar mImageCollectAdjustmentSaturationSeekBar = null;

	private RadioGroup mImageCollectAdjustmentSwitch = null;
	private RadioButton mImageCollectAdjustmentSwitchLeft = null;
	private RadioButton mImageCollectAdjustmentSwitchRight = null;

	private LinearLayout mCropImageHeader = null;
	private LinearLayout mToolBartLayout = null;
	private RelativeLayout mToolbarCropImage = null;
	private RelativeLayout mToolbarEnhanceText = null;
	private RelativeLayout mToolbarColorAdjustment = null;

	// private variables
	private static Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (mCropImageActivity != null)
			{
				mCropImageActivity.executeMessage(msg);
			}
		}
	};
	/**
	 * Set in onCreate and read there only, to fill mCropImageActivity.
	 */
	private static WeakReference<Activity> mActivity = null;
	private DisplayMetrics mMetrics = null;
	/**
	 * Display size in pixels, passed to the raw preview rendering and to the crop rendering.
	 */
	Size mDeviceSize = null;
	private ImageCollect mImageCollect = null;
	/**
	 * Bitmap shown in the preview view. GetPreviewImage recycles it when it fetches a replacement,
	 * so nothing else may keep using it after that.
	 */
	private Bitmap mBitmapPreview = null;
	/**
	 * Corner points of the last crop. The crop thread compares the view's current points with them
	 * to decide whether to render again, and MakePrintData crops the full-size image with them.
	 */
	private PointF[] mPointPreviewCropPoint = null;
	private ProgressDialog mProgressDialog = null;
	private AlertDialog mMessageDialog = null;
	DocumentSizeInfo mDocumentSizeInfo = null;
	/**
	 * Scratch objects filled by GetPaperInfo while it looks up table paper sizes.
	 */
	MediaInfo.PaperSize_constants mMediaInfo = null;
	Info_paper mInfoPaper = null;
	/**
	 * Target document size filled by GetPaperInfo; it stays 0 x 0 when no size resolves.
	 * mCurrentPaperSize is only the size handed to the ImageCollect constructor.
	 */
	Size mPaperSize = null;
	Size mCurrentPaperSize = null;
	/**
	 * mCacheFolder is the app's external files folder for print data and mUserFolder is the
	 * external storage root; both are given to ImageCollect.SetPath.
	 */
	private File mCacheFolder = null;
	private File mUserFolder = null;

	/**
	 * Type of the bitmap now held in mBitmapPreview. It starts at -1 so that the first fetch of
	 * any type loads a bitmap.
	 */
	private int mPreviewType;
	/**
	 * Image kind on which the enhance and color steps are based. It also indexes the four-entry
	 * mSaveApprovalTable, so every value stored here must lie between 0 and 3.
	 */
	private int mImageType;
	/**
	 * Set to 1 once a PWC rendering matches the current crop, and to 0 after switching to the crop
	 * rendering. While it is 0 and a color-adjusted image is active, choosing the PWC side renders
	 * PWC again first.
	 */
	private int mPWCCount;

	/**
	 * mMaskType is chosen for each render in PreviewImageBCSC; mBcscType records the image type
	 * that color work started from.
	 */
	private int mMaskType;
	private int mBcscType;

	/**
	 * Save-button enable flags, one per image type and indexed by mImageType. Entering crop mode
	 * resets them, and a save clears the current type's flag so the same result cannot be saved
	 * twice before that reset.
	 */
	private boolean[] mSaveApprovalTable = null;

	/**
	 * Effect-space defaults and current values of the three sliders. A current value that differs
	 * from its default is a pending adjustment, which StackBCSCParams then records.
	 */
	private float mBcscBDefault;
	private float mBcscCDefault;
	private float mBcscSDefault;
	private float mBcscBValue;
	private float mBcscCValue;
	private float mBcscSValue;

	/**
	 * Paper id and size used by the last crop. -999 matches no real id, and the width and height
	 * start at 0, so the first crop compares against values that no real paper setting holds.
	 */
	private int mPaperId = -999;
	private double mPaperWidth = 0;
	private double mPaperHeight = 0;

	// image correction params
	private CorrectionParamSet mCorrectionParamSet = null;
	private List<CorrectionParamSet> mCorrectionHistory = null;

	// activity state
	private int mActivityMode;

	// data set state
	private int mImageCollectSwitchId;
	/**
	 * Radio ids last selected; onClick compares against them so that clicking the already checked
	 * button does nothing.
	 */
	private int mImageCollectAdjustmentSwitchId;
	/**
	 * Default slider positions out of 10: brightness 5, contrast 0 and saturation 5.
	 */
	private int mBcscSeekBarBDefault;
	private int mBcscSeekBarCDefault;
	private int mBcscSeekBarSDefault;

	/**
	 * Makes the crop hint appear only after the first completed photo load.
	 */
	boolean mCropImageMessageShow = true;
	private CustomToast mCustomToast = null;

	private GestureDetector mGestureDetector = null;
	private DaemonView mDaemonView = null;
	private int mCurrentPaperId = 0;
	/**
	 * Unlock state of the hidden menu; onDoubleTap moves it from 0 up to 4, and mDebugID holds the
	 * id of the view last touched.
	 */
	private int mDebugMode = 0;
	private int mDebugID = 0;
	/**
	 * Preselected indexes in the two debug dialogs' item lists; 2 selects the third entry of each
	 * list.
	 */
	private int mDebugResolutionThreshold = 2;
	private int mDebugSmallPreviewRate = 2;


	/**
	 * A long press opens the hidden menu only after mDebugMode has reached 4.
	 */
	private final GestureDetector.SimpleOnGestureListener onGestureDetectorListener = new GestureDetector.SimpleOnGestureListener() 
	{
	    @Override
	    public void onLongPress(MotionEvent e) 
	    {
	        if( mDebugMode == 4 )
	        {
	            mHandler.sendEmptyMessage(MSG_DEBUG_MODE);
	        }
	    	super.onLongPress(e);
	    }
	};

	// -------------------------------------------------------------------------------------------
	// [Function]  onCreate
	// [Description]
	// -------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// view
		setContentView(R.layout.activity_crop_image); 

		// Published through the static field the handler forwards to; this must be done before any
		// message is posted, or the message is dropped.
		mActivity = new WeakReference<Activity>(this);
		mCropImageActivity = (CropImageActivity)mActivity.get();

		// progress dialog
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		// Shown at once and dismissed by the first LOAD_FINISH, so it covers the layout setup and
		// the raw rendering.
		mProgressDialog.show();

		// paper info
		mPaperSize = new Size(0,0);
		// mPaperSize must exist before GetPaperInfo writes its fields. The mDocumentSizeInfo that
		// GetPaperInfo loads is read by getDocumentSizeText just below.
		GetPaperInfo();

		// layout
		mButtonBack = (Button)findViewById(R.id.back_button);
		mButtonBack.setOnClickListener(this);
		mTitleText = (TextView)findViewById(R.id.title_text);

		// Transparent overlay added last to the frame, so it sits above the other children;
		// ToastMessage arms it to catch the first touch while a hint is on screen.
		mDaemonView = new DaemonView(this);
		mCropImageFrameLayout = (FrameLayout)findViewById(R.id.crop_image_frame_layout);
		mCropImageFrameLayout.addView(mDaemonView);

		mImageCollectLayout = (RelativeLayout)findViewById(R.id.ImageCollectLayout);

		mImageCollectPreviewLayout = (LinearLayout)findViewById(R.id.ImageCollectPreviewLayout);
		mImageCollectView = (ImageCollectView)mImageCollectPreviewLayout.findViewById(R.id.ImageCollectView);
		// Gives the preview view the shared handler, so messages it posts reach executeMessage.
		mImageCollectView.SetHandler(mHandler);

		mImageCollectPaperSizeInfo = (TextView)mImageCollectPreviewLayout.findViewById(R.id.ImageCollectPaperSizeInfo);
		mImageCollectPaperSizeInfo.setSingleLine(true);
		mImageCollectPaperSizeInfo.setEllipsize(TextUtils.TruncateAt.END);
		// Paper label kept to one line and cut with an ellipsis at the end.
		mImageCollectPaperSizeInfo.setText(getDocumentSizeText());

		mImageCollectPalletButton = (Button)mImageCollectPreviewLayout.findViewById(R.id.ImageCollectPalletButton);
		mImageCollectPalletButton.setOnClickListener(this);
		// The palette toggle stays hidden until color mode shows it.
		mImageCollectPalletButton.setVisibility(View.INVISIBLE);

		mImageCollectSwitchLayout = (LinearLayout)findViewById(R.id.ImageCollectSwitchLayout);
		mImageCollectSwitch = (RadioGroup)findViewById(R.id.ImageCollectSwitch);
		mImageCollectSwitchLeft = (RadioButton)findViewById(R.id.ImageCollectSwitchLeft);
		mImageCollectSwitchLeft.setOnClickListener(this);
		mImageCollectSwitchRight = (RadioButton)findViewById(R.id.ImageCollectSwitchRight);
		mImageCollectSwitchRight.setOnClickListener(this);

		mImageCollectPalletLayout = (LinearLayout)findViewById(R.id.ImageCollectPalletLayout);
		mImageCollectAdjustmentBrightness = (LinearLayout)findViewById(R.id.ImageCollectAdjustmentBrightness);
		mImageCollectAdjustmentBrightnessTitle = (TextView)mImageCollectAdjustmentBrightness.findViewById(R.id.AdjustmentBarTitle);
		mImageCollectAdjustmentBrightnessTitle.setText(R.string.brightness);
		mImageCollectAdjustmentBrightnessSeekBar = (SeekBar)mImageCollectAdjustmentBrightness.findViewById(R.id.AdjustmentBarSeekBar);
		mImageCollectAdjustmentBrightnessSeekBar.setOnSeekBarChangeListener(this);
		mImageCollectAdjustmentContrast = (LinearLayout)findViewById(R.id.ImageCollectAdjustmentContrast);
		mImageCollectAdjustmentContrastTitle = (TextView)mImageCollectAdjustmentContrast.findViewById(R.id.AdjustmentBarTitle);
		mImageCollectAdjustmentContrastTitle.setText(R.string.contrast);
		mImageCollectAdjustmentContrastSeekBar = (SeekBar)mImageCollectAdjustmentContrast.findViewById(R.id.AdjustmentBarSeekBar);
		mImageCollectAdjustmentContrastSeekBar.setOnSeekBarChangeListener(this);
		mImageCollectAdjustmentSaturation = (LinearLayout)findViewById(R.id.ImageCollectAdjustmentSaturation);
		mImageCollectAdjustmentSaturationTitle = (TextView)mImageCollectAdjustmentSaturation.findViewById(R.id.AdjustmentBarTitle);
		mImageCollectAdjustmentSaturationTitle.setText(R.string.saturation);
		mImageCollectAdjustmentSaturationSeekBar = (SeekBar)mImageCollectAdjustmentSaturation.findViewById(R.id.AdjustmentBarSeekBar);
		mImageCollectAdjustmentSaturationSeekBar.setOnSeekBarChangeListener(this);

		mImageCollectAdjustmentSwitch = (RadioGroup)findViewById(R.id.AdjustmentModeSwitch);
		mImageCollectAdjustmentSwitchLeft = (RadioButton)findViewById(R.id.AdjustmentModeSwitchLeft);
		mImageCollectAdjustmentSwitchLeft.setOnClickListener(this);
		mImageCollectAdjustmentSwitchRight = (RadioButton)findViewById(R.id.AdjustmentModeSwitchRight);
		mImageCollectAdjustmentSwitchRight.setOnClickListener(this);

		mCropImageHeader = (LinearLayout)findViewById(R.id.crop_image_header);
	    mToolBartLayout = (LinearLayout)findViewById(R.id.tool_bar);
	    mToolbarCropImage = (RelativeLayout)mToolBartLayout.findViewById(R.id.ImageCollectToolbarCropImage);
	    mToolbarEnhanceText = (RelativeLayout)mToolBartLayout.findViewById(R.id.ImageCollectToolbarEnhanceText);
	    mToolbarColorAdjustment = (RelativeLayout)mToolBartLayout.findViewById(R.id.ImageCollectToolbarColorAdjustment);
		
		// The header and the crop and enhance toolbars report touches to onTouch, which records
		// their ids for the hidden double-tap sequence.
		mCropImageHeader.setOnTouchListener(this);
		mCropImageHeader.setOnClickListener( this );
		mToolbarCropImage.setOnTouchListener(this);
		mToolbarCropImage.setOnClickListener( this );
		mToolbarEnhanceText.setOnTouchListener(this);	
		mToolbarEnhanceText.setOnClickListener( this );

		// initialize params
		mBcscSeekBarBDefault = (int)(SEEK_BAR_STEP * 0.5F);
		// Contrast starts at 0, the left end of its range, while brightness and saturation start
		// in the middle.
		mBcscSeekBarCDefault = 0;
		mBcscSeekBarSDefault = (int)(SEEK_BAR_STEP * 0.5F);

		// Effect defaults use the same formulas as SeekBarTracking: brightness and saturation give
		// 5 * 0.2 - 1 = 0, and contrast gives 0 * 0.1 = 0. Because both paths compute the values
		// identically, the float equality tests in StackBCSCParams and SeekBarTracking agree.
		mBcscBDefault = (mBcscSeekBarBDefault * 0.2F) - 1;
		mBcscCDefault = (mBcscSeekBarCDefault * 0.1F);
		mBcscSDefault = (mBcscSeekBarSDefault * 0.2F) - 1;

		// Needs the seek bars found above and the defaults just computed.
		InitBCSCParams();

		// Allocated before activityModeChange, because its crop branch writes all four entries.
		mSaveApprovalTable = new boolean[4];
		
		activityModeChange(ACTIVITY_MODE_CROP_IMAGE);

		// intent params
		String fileName = getIntent().getStringExtra(IMAGE_FILE_NAME);

		// device metrics
		mMetrics = new DisplayMetrics();
		// The display metrics give the pixel size stored in mDeviceSize and the density passed to
		// ImageCollect.
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		mDeviceSize = new Size(mMetrics.widthPixels, mMetrics.heightPixels);

		// create image collect
		mPWCCount = 0;

		mCorrectionParamSet = new CorrectionParamSet();
		mCorrectionHistory = new ArrayList<CorrectionParamSet>();

		mUserFolder = GetCacheFolder(false);
		mCacheFolder  = GetCacheFolder(true);

		CameraPreviewControl cameraPreviewControl = CameraPreviewControl.getInstance(this);

		// Paper id chosen from the locale: 1 when the country is the US or Canada and the language
		// is not French, otherwise 0.
		mCurrentPaperId = 0;
		String country = Locale.getDefault().getCountry();
		String language = Locale.getDefault().getLanguage();
	
		if(    country.equals(Locale.US.getCountry()) 
			|| country.equals(Locale.CANADA.getCountry()) )
		{
			if( !language.equals(Locale.FRENCH.getLanguage()) )
			{
				mCurrentPaperId = 1;
			}
		}
		
		// Fallback size, kept only if the paper table lookup below returns nothing.
		mCurrentPaperSize = new Size(3048,4321);
		MediaInfo.PaperSize_constants mediaInfo = new MediaInfo.PaperSize_constants();
		if( null != mediaInfo )
		{
			Info_paper infoPaper = mediaInfo.getStringId(mCurrentPaperId);
			if( null != infoPaper )
			{
				mCurrentPaperSize.width = infoPaper.getPaper_width();
				mCurrentPaperSize.height = infoPaper.getPaper_height();
			}
		}
		
		// ImageCollect receives the file name from the intent, the screen density and the
		// locale-based size. SetPath then gives it the print-data cache folder, the storage root
		// and the camera save folder.
		mImageCollect = new ImageCollect(fileName, mMetrics.density, mCurrentPaperSize);
		mImageCollect.SetPath(mCacheFolder, mUserFolder, cameraPreviewControl.getSaveDirecotry());

		// make preview image
		mPreviewType = -1;
		// Handled only after onCreate returns, so the layout, mImageCollect and the gesture
		// detector all exist when the raw rendering thread starts.
		mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_PHOTO);
	    mGestureDetector = new GestureDetector(this, onGestureDetectorListener);
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  onDestroy
	// [Description]
	// -------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy() 
	{
		// releaseResource skips anything an earlier back press or hand-off has already freed,
		// because it checks each field for null.
		releaseResource();

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing focus cancels the repeating hint toast so that it stops showing.
		if(!hasFocus){
			if(mCustomToast != null){ 
				mCustomToast.cancel(); 
				mCustomToast = null;
			}
		}
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  onBackPressed
	// [Description]
	// -------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() 
	{
		if (mActivityMode == ACTIVITY_MODE_CROP_IMAGE)
		{	
			// Leaving the screen. -1 matches no branch here, so another back press before finish
			// takes effect does nothing.
			mActivityMode = -1;
			mImageCollectView.MessageOff();

			if(mCustomToast != null){ 
				mCustomToast.cancel(); 
				mCustomToast = null;
			}

			releaseResource();

			finish();
		}
		else if (mActivityMode == ACTIVITY_MODE_ENHANCE_TEXT)
		{
			activityModeChange(ACTIVITY_MODE_CROP_IMAGE);

			// Enhance step returns to cropping. The corner points come from mImageCollect, and the
			// raw preview is fetched again because the cached type differs from it.
			PointF[] cropPoints = mImageCollect.GetCornerPoints();
			GetPreviewImage(ImageCollect.PREVIEW_TYPE_RAW);
			mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview, cropPoints);
		}
		else if (mActivityMode == ACTIVITY_MODE_COLOR_ADJUSTMENT)
		{
			// Color step returns to enhance without stacking or confirming the current slider
			// values, and shows the preview of the current image type again.
			activityModeChange(ACTIVITY_MODE_ENHANCE_TEXT);

			GetPreviewImage(mImageType);
			mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview);	
		}
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  onSaveInstanceState
	// [Description]
	// -------------------------------------------------------------------------------------------
	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	// -------------------------------------------------------------------------------------------
	// [Function]  onRestoreInstanceState
	// [Description]
	// -------------------------------------------------------------------------------------------
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not checked, so the paper info and label reload after any return from
		// the picker.
		if(requestCode == REQUEST_CODE_ORG_PAPER_SIZE_SELECT)
		{
			GetPaperInfo();
			mImageCollectPaperSizeInfo.setText(getDocumentSizeText());
		}
	}	

	// -------------------------------------------------------------------------------------------
	// [Function]  onClick
	// [Description]
	// -------------------------------------------------------------------------------------------
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		case R.id.back_button:
			onBackPressed();
			break;  
		case R.id.save_button:
			mHandler.sendEmptyMessage(MSG_PREVIEW_SAVE_EXECUTE);
			break;
		case R.id.ImageCollectSwitchLeft:
			// A click on the side that is already checked is ignored, so the switch handlers run
			// only on a real change.
			if (mImageCollectSwitchId != R.id.ImageCollectSwitchLeft)
			{
				mImageCollectSwitchId = R.id.ImageCollectSwitchLeft;
				ImageCollectSwitchPWC();
			}
			break;
		case R.id.ImageCollectSwitchRight:
			if (mImageCollectSwitchId != R.id.ImageCollectSwitchRight)
			{
				mImageCollectSwitchId = R.id.ImageCollectSwitchRight;
				ImageCollectSwitchCROP();
			}
			break;
		case R.id.ImageCollectPalletButton:
			palletShow();
			break;
		case R.id.AdjustmentModeSwitchLeft:
			if (mImageCollectAdjustmentSwitchId != R.id.AdjustmentModeSwitchLeft)
			{
				mImageCollectAdjustmentSwitchId = R.id.AdjustmentModeSwitchLeft;
				AdjustmentModeSwitchALL();
			}
			break;
		case R.id.AdjustmentModeSwitchRight:
			if (mImageCollectAdjustmentSwitchId != R.id.AdjustmentModeSwitchRight)
			{
				mImageCollectAdjustmentSwitchId = R.id.AdjustmentModeSwitchRight;
				AdjustmentModeSwitchPART();
			}
			break;        
		case R.id.reset_button:
			// resetting color adjustment
			MessageBox(MESSAGE_BOX_TYPE_YES_NO, -1, R.string.reset_color_adjustment_message, MSG_SDIC_BCSC_RESET);
			break;
		case R.id.execute_button:
			if (mActivityMode == ACTIVITY_MODE_CROP_IMAGE)
			{
				// The view's on-screen message is turned off before the crop starts on the queue.
				mImageCollectView.MessageOff();
				mHandler.sendEmptyMessage(MSG_PREVIEW_CROP);
			}
			else if (mActivityMode == ACTIVITY_MODE_ENHANCE_TEXT)
			{
				// confirmation message
				MessageBox(MESSAGE_BOX_TYPE_YES_NO, -1, R.string.finish_adjustment_message, MSG_PREVIEW_PRINT_PREVIEW_EXECUTE);
			}
			else if (mActivityMode == ACTIVITY_MODE_COLOR_ADJUSTMENT)
			{
				// Pending slider values are stacked before the count check, so an adjustment made
				// just before pressing execute is included.
				AdjustmentModeSwitchEXECUTE();

				mSaveApprovalTable[3] = true;
				
				// Only a non-empty set asks for confirmation. No posts FIX_CANCEL, which does
				// nothing, so the user stays in color mode with the stacked values kept.
				if (mCorrectionParamSet.Size() > 0)
				{
					MessageBox(MESSAGE_BOX_TYPE_YES_NO, -1, R.string.finish_color_adjustment_message, MSG_SDIC_BCSC_FIX_PROC, MSG_SDIC_BCSC_FIX_CANCEL);
				}
				else
				{
					activityModeChange(ACTIVITY_MODE_ENHANCE_TEXT);

					GetPreviewImage(mImageType);
					mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview);
				}
			}
			break;
		case R.id.document_size_button:
			mImageCollectView.MessageOff();
			// Opens the size picker; its result is handled in onActivityResult.
			setDocumentSize();
			break;
		case R.id.color_adjustmentt_button:
			// The mode change checks the whole-image switch and shows the color toolbar, then
			// InitBCSC resets the sliders and starts a fresh session from the current image type.
			activityModeChange(ACTIVITY_MODE_COLOR_ADJUSTMENT);

			InitBCSC();
			break;
		default:
			break;
		}
	}


	// -------------------------------------------------------------------------------------------
	// [Function]  onDoubleTapEvent
	// [Description]
	// -------------------------------------------------------------------------------------------
	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		// Returns false, so double-tap events are not consumed.
		return false;
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  onDoubleTap
	// [Description]
	// -------------------------------------------------------------------------------------------
	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		// Each call moves mDebugMode one step when the recorded view matches the expected one: a
		// toolbar at 0, the header at 1, a toolbar at 2 and the header at 3. The last step
		// recolors the toolbars and arms the long-press menu; a tap on another view leaves the
		// state unchanged.
		if( mDebugID == mCropImageHeader.getId() )
		{
		    if( mDebugMode == 1 )
		    {
		        mDebugMode ++;
		    }

		    if( mDebugMode == 3 )
		    {
		        mDebugMode ++;
		        mToolbarCropImage.setBackgroundColor(Color.rgb(8, 35, 130));
		        mToolbarEnhanceText.setBackgroundColor(Color.rgb(8, 35, 130));
		        mToolbarColorAdjustment.setBackgroundColor(Color.rgb(8, 35, 130));
		    }
		}
		else if( mDebugID == mToolbarCropImage.getId() || mDebugID == mToolbarEnhanceText.getId() )
		{
		    if( mDebugMode == 0 )
		    {
		        mDebugMode ++;
		    }
		    
		    if( mDebugMode == 2 )
		    {
		        mDebugMode ++;
		    }
		}
	    // Cleared so that the next double tap needs a fresh id from onTouch.
	    mDebugID = 0;
		return false;
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  onSingleTapConfirmed
	// [Description]
	// -------------------------------------------------------------------------------------------
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        return false;
    }

	// -------------------------------------------------------------------------------------------
	// [Function]  onTouch
	// [Description]
	// -------------------------------------------------------------------------------------------
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// The view id is recorded before the detector sees the event. Returning false lets the
		// views' own click listeners still receive the touch.
		mDebugID = v.getId();
		mGestureDetector.onTouchEvent(event);
    	return false;
	}

	//
	// messages
	//
	// -------------------------------------------------------------------------------------------
	// [Function]  executeMessage
	// [Description]
	// -------------------------------------------------------------------------------------------
	private void executeMessage(Message msg)
	{
		// Filled only by the LOAD_FINISH case.
		PointF[] cropPoints = null;

		switch (msg.what) 
		{ 
        case MSG_DEBUG_RESOLUTION_THRESHOLD:
            {
                String[] items = { "360dpi", "300dpi", "240dpi", "180dpi", "120dpi" };
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Resolution Threshold");
                alert.setCancelable(false);
                
                // The last chosen index is preselected. Picking an item applies the threshold at
                // once and stores the index; OK only closes the dialog.
                alert.setSingleChoiceItems(items, mDebugResolutionThreshold, new DialogInterface.OnClickListener() { 
                    @Override
                    public void onClick(DialogInterface dialog, int which) { 
                        switch(which) { 
                        case 0: 
                            mImageCollect.SetResolutionThreshold(360.0);
                            break; 
                        case 1: 
                            mImageCollect.SetResolutionThreshold(300.0); 
                            break; 
                        case 2: 
                            mImageCollect.SetResolutionThreshold(240.0); 
                            break; 
                        case 3: 
                            mImageCollect.SetResolutionThreshold(180.0); 
                            break; 
                        case 4: 
                            mImageCollect.SetResolutionThreshold(120.0); 
                            break; 
                        } 
                        mDebugResolutionThreshold = which;
                    } 
                });
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
                    @Override
                    public void onClick(DialogInterface dialog, int which) { 
                    } 
                });
                alert.show();
            }
            break;
        case MSG_DEBUG_SMALL_PREVIEW_RATE:
            {
                String[] items = { "1/1.0", "1/1.5", "1/2.0", "1/2.5", "1/3.0", "1/3.5", "1/4.0" };
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Small Preview Rate");
                alert.setCancelable(false);
                
                // Works like the threshold dialog: picking an item applies the rate at once and
                // remembers the index for the next opening.
                alert.setSingleChoiceItems(items, mDebugSmallPreviewRate, new DialogInterface.OnClickListener() { 
                    @Override
                    public void onClick(DialogInterface dialog, int which) { 
                        switch(which) { 
                        case 0: 
                            mImageCollect.SetSmallPreviewRate(1.0f);
                            break; 
                        case 1: 
                            mImageCollect.SetSmallPreviewRate(1.5f);
                            break; 
                        case 2: 
                            mImageCollect.SetSmallPreviewRate(2.0f);
                            break; 
                        case 3: 
                            mImageCollect.SetSmallPreviewRate(2.5f);
                            break; 
                        case 4: 
                            mImageCollect.SetSmallPreviewRate(3.0f);
                            break; 
                        case 5: 
                            mImageCollect.SetSmallPreviewRate(3.5f);
                            break; 
                        case 6: 
                            mImageCollect.SetSmallPreviewRate(4.0f);
                            break; 
                        } 
                        mDebugSmallPreviewRate = which;
                    } 
                });
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
                    @Override
                    public void onClick(DialogInterface dialog, int which) { 
                    } 
                });
                alert.show();
            }
            break;
        case MSG_DEBUG_MODE:
            {
                String[] str_items = {
                        "Resolution Threshold",
                        "Small Preview Rate" };

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Menu");
                alert.setCancelable(false);
                
                // Each menu entry posts the matching dialog message instead of building that
                // dialog here.
                alert.setItems(str_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch(which) {
                        case 0:
                            mHandler.sendEmptyMessage(MSG_DEBUG_RESOLUTION_THRESHOLD);
                            break;
                        case 1:
                            mHandler.sendEmptyMessage(MSG_DEBUG_SMALL_PREVIEW_RATE);
                            break;
                        }
                    }
                });
                alert.setPositiveButton("Close", new DialogInterface.OnClickListener() { 
                    @Override
                    public void onClick(DialogInterface dialog, int which) { 
                    } 
                });
                alert.show();
            }
            break;
		case MSG_PREVIEW_EDGE_DETECTION:
			// segment the image
			mImageCollectView.SetMaskEdge(mImageCollect.DetectEdge(mImageCollectView.GetMaskImage()));

			// Slider positions are read as floats and compared with the integer defaults. If any
			// slider is off its default, the preview is rendered again so the new mask uses the
			// current adjustment; for example, brightness at 7 against a default of 5 triggers a
			// render.
			float valueB = mImageCollectAdjustmentBrightnessSeekBar.getProgress();
			float valueC = mImageCollectAdjustmentContrastSeekBar.getProgress();
			float valueS = mImageCollectAdjustmentSaturationSeekBar.getProgress();

			// update UI
			UiCommon.setButtonEnabled(mButtonReset, true);

			if (valueB != mBcscSeekBarBDefault || valueC != mBcscSeekBarCDefault || valueS != mBcscSeekBarSDefault)
			{
				PreviewImageBCSC();
			}
			break;
		case MSG_PREVIEW_TOUCH_EVENT_ACTION_DOWN:
			// A touch on the preview ends the repeating hint.
			if(mCustomToast != null){ 
				mCustomToast.cancel(); 
				mCustomToast = null;
			}
			break;
		case MSG_PREVIEW_CROP:
			// cropping preview image
			mProgressDialog.setMessage(getString(R.string.processing_image_message));
			mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_SHOW);
			
			// Runs on a worker thread, which reads the view's points and the document size,
			// decides whether cropping is needed and posts the next step.
			Thread thread_crop = new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					boolean bCrop = false;
					int paperId = mDocumentSizeInfo.getPaperId();
					double paperWidth = mDocumentSizeInfo.getWidth();
					double paperHeight = mDocumentSizeInfo.getHeight();

					PointF[] cropPoint = mImageCollectView.GetCropPoint();
					
					// The point test runs only when both arrays exist. Any of the four corners
					// that differs in x or y means the crop must be done again.
					if ( mPointPreviewCropPoint != null && cropPoint != null)
					{
						if(mPointPreviewCropPoint[0].x != cropPoint[0].x
							|| mPointPreviewCropPoint[0].y != cropPoint[0].y
							|| mPointPreviewCropPoint[1].x != cropPoint[1].x
							|| mPointPreviewCropPoint[1].y != cropPoint[1].y
							|| mPointPreviewCropPoint[2].x != cropPoint[2].x
							|| mPointPreviewCropPoint[2].y != cropPoint[2].y
							|| mPointPreviewCropPoint[3].x != cropPoint[3].x
							|| mPointPreviewCropPoint[3].y != cropPoint[3].y)
						{
							bCrop = true;
						}
					}
					
					if(bCrop == false)
					{
						// With unchanged points, a paper change also forces a crop. When both ids
						// differ from -1 the sizes are compared, otherwise the ids; for example,
						// going from id -1 to id 2 compares -1 with 2 and crops again.
						if(mPaperId != -1 && paperId != -1)
						{
							if(mPaperWidth != paperWidth || mPaperHeight != paperHeight)
								bCrop = true;
						}
						else
						{
							if(mPaperId != paperId)
								bCrop = true;
						}
					}
					// Recorded whether or not a crop runs, so the next comparison is made against
					// this paper state.
					mPaperId = paperId;
					mPaperWidth = paperWidth;
					mPaperHeight = paperHeight;
					
					if(bCrop)
					{
						// Stored before rendering, so MakePrintData later crops the full image
						// with the same points.
						mPointPreviewCropPoint = cropPoint;
						// current PointF is mImageCollectView coordinate
						mImageCollect.MakePreviewImageCROP(mPointPreviewCropPoint, mPaperSize, mDeviceSize);
						
						// A new crop is followed by the PWC pass. An unchanged crop goes straight
						// to PWC_FINISH and reuses the earlier renderings.
						mHandler.sendEmptyMessage(MSG_SDIC_PWC_EXECUTE);						
					}
					else
					{
						mHandler.sendEmptyMessage(MSG_SDIC_PWC_FINISH);
					}
				}
			});
			thread_crop.start();
			break;
		case MSG_SDIC_PWC_EXECUTE:
			// Marks PWC as current on the handler thread before the worker renders it with
			// argument 1.
			mPWCCount = 1;
			
			Thread thread_pwc = new Thread(new Runnable() 
			{
				@Override
				public void run() {
					mImageCollect.MakePreviewImagePWC(1);
					mHandler.sendEmptyMessage(MSG_SDIC_PWC_FINISH);
				}
			});
			thread_pwc.start();
			break;
		case MSG_SDIC_PWC_FINISH:
			// Forces the enhance switch to its left side and the PWC type, so
			// ImageCollectSwitchPWC takes its non-BCSC branch and shows the PWC rendering. The
			// dialog opened by the crop step is dismissed here.
			mImageCollectSwitchId = R.id.ImageCollectSwitchLeft;
			mImageCollectSwitch.check(mImageCollectSwitchId);
			mImageType = ImageCollect.PREVIEW_TYPE_PWC;
			activityModeChange(ACTIVITY_MODE_ENHANCE_TEXT);

			ImageCollectSwitchPWC();

			mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_DISMISS);
			break;
		case MSG_SDIC_BCSC_PWC_EXECUTE:
			// Renders PWC again with argument 0 when it is chosen while a color-adjusted image is
			// active; the finish case then shows the BCSC image.
			mProgressDialog.setMessage(getString(R.string.processing_image_message));
			mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_SHOW);

			Thread thread = new Thread(new Runnable() 
			{
				@Override
				public void run() {
					mImageCollect.MakePreviewImagePWC(0);
					mHandler.sendEmptyMessage(MSG_SDIC_BCSC_PWC_FINISH);
				}
			});
			thread.start();
			break;
		case MSG_SDIC_BCSC_PWC_FINISH:
			// PWC is current again, so a later switch to PWC does not trigger another render.
			mPWCCount = 1;

			GetPreviewImage(ImageCollect.PREVIEW_TYPE_BCSC);
			mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview);

			mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_DISMISS);
			break;			
		case MSG_SDIC_BCSC_RESET:
			// initialize color adjustment
			InitBCSC();

			// Reset is disabled once the sliders are back at their defaults.
			UiCommon.setButtonEnabled(mButtonReset, false);
			break;
		case MSG_SDIC_BCSC_FIX_PROC:
			mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_SHOW);

			// The set is tagged with the image type and cloned into the history, so later changes
			// to mCorrectionParamSet leave the stored entry intact; the worker renders from the
			// live set.
			mCorrectionParamSet.SetImageType(mImageType);
			mCorrectionHistory.add(mCorrectionParamSet.Clone());

			Thread thread_bcsc_fixer = new Thread(new Runnable() 
			{
				@Override
				public void run() {
					mImageCollect.MakePreviewBCSC(mCorrectionParamSet);
					
					mHandler.sendEmptyMessage(MSG_SDIC_BCSC_FIX_QUIT);
				}
			});
			thread_bcsc_fixer.start();
			break;
		case MSG_SDIC_BCSC_FIX_CANCEL:
			// The No answer of the color confirmation: nothing changes, and the stacked values
			// stay for another execute.
			break;
		case MSG_SDIC_BCSC_FIX_QUIT:
			// Back in enhance mode, the color-adjusted rendering is fetched and shown.
			activityModeChange(ACTIVITY_MODE_ENHANCE_TEXT);

			GetPreviewImage(ImageCollect.PREVIEW_TYPE_BCSC);
			mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview);

			mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_DISMISS);
			break;
		case MSG_PREVIEW_LOAD_PHOTO:
			// report reading preview image
			mProgressDialog.setMessage(getString(R.string.processing_image_message));
			mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_SHOW);

			// reading preview image
			Thread thread_preview_reload_photo = new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Runs on the worker thread. RAW is not one of the types that update
					// mImageType or the save button, so GetPreviewImage here only swaps the
					// bitmap.
					mImageCollect.MakePreviewImageRAW(mDeviceSize.width, mDeviceSize.height);
					GetPreviewImage(ImageCollect.PREVIEW_TYPE_RAW);
					mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_FINISH);
				}
			});
			thread_preview_reload_photo.start();
			break;
		case MSG_PREVIEW_LOAD_FINISH:
			// If the load produced no bitmap, no crop data is set, but the dialog still closes and
			// the hint still appears.
			if (mBitmapPreview != null)
			{
				cropPoints = mImageCollect.GetCornerPoints();
				mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview, cropPoints);
			}

			mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_DISMISS);

			if (mCropImageMessageShow)
			{
				mCropImageMessageShow = false;
				ToastMessage(getString(R.string.crop_image_message));
			}
			break;
		case MSG_PREVIEW_LOAD_DIALOG_SHOW:
			LoadProgressShow();
			break;
		case MSG_PREVIEW_LOAD_DIALOG_DISMISS:
			LoadProgressHide();
			break;
		case MSG_PREVIEW_PRINT_PREVIEW_EXECUTE:
			mProgressDialog.setMessage(getString(R.string.processing_image_message));
			mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_SHOW);

			// Print data is rendered with the flag true; when it finishes, PRINT_PREVIEW_FINISH is
			// posted.
			MakePrintData(true, MSG_PREVIEW_PRINT_PREVIEW_FINISH);
			break;
		case MSG_PREVIEW_PRINT_PREVIEW_FINISH:
			// start print preview activity
			startPrintPreviewActivity(mImageCollect.GetSavePath(true));

			// The path argument above is read before startPrintPreviewActivity releases
			// mImageCollect. Mode -1 makes later back presses match no step.
			mActivityMode = -1;

			mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_DISMISS);
			break;
		case MSG_PREVIEW_SAVE_EXECUTE:
			// save button disable
			SaveButtonDisable();

			mProgressDialog.setMessage(getString(R.string.processing_image_message));
			mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_SHOW);

			// Rendered with the flag false, which also registers the saved file in the media store
			// when saving succeeds.
			MakePrintData(false, MSG_PREVIEW_SAVE_FINISH);
			break;
		case MSG_PREVIEW_SAVE_FINISH:
			mHandler.sendEmptyMessage(MSG_PREVIEW_LOAD_DIALOG_DISMISS);
			// A null path selects the error text; otherwise the path is put into the save message
			// format.
			String path = mImageCollect.GetSavePath(false);
			String message;
			if(null!=path)
			{
				message = String.format(getString(R.string.image_save_message), path);
			}
			else
			{
				message = getString(R.string.file_save_error_message);
			}
			// OK button only, with no follow-up action.
			MessageBox(MESSAGE_BOX_TYPE_OK, -1, message, -1, -1);
			break;

		default: 
			break; 
		} 
	}

	private void ImageCollectSwitchPWC()
	{
		// For a color-adjusted image whose PWC is stale (count 0), the latest history entry is
		// marked as applied after PWC and a PWC render is queued. The early return keeps the
		// history for that render's result.
		if (mImageType == ImageCollect.PREVIEW_TYPE_BCSC)
		{
			if (mPWCCount == 0)
			{
				// mark the latest correction set as applied after PWC
				int size = mCorrectionHistory.size();

				if (size > 0)
				{
					CorrectionParamSet paramSet = mCorrectionHistory.get(size - 1);
					paramSet.SetAfterPWC();
				}
	
				mHandler.sendEmptyMessage(MSG_SDIC_BCSC_PWC_EXECUTE);
				return;
			}
			GetPreviewImage(ImageCollect.PREVIEW_TYPE_BCSC);
			mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview);
		}
		else
		{
			// For the other types the PWC rendering made after the crop is already current.
			mPWCCount = 1;

			GetPreviewImage(ImageCollect.PREVIEW_TYPE_PWC);
			mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview);
		}

		// With the history cleared, the print rendering will apply no earlier color snapshot to
		// the image now shown.
		mCorrectionHistory.clear();
	}

	private void ImageCollectSwitchCROP()
	{
		// Marks PWC as stale, so a later switch back from a color-adjusted image renders it again.
		mImageType = ImageCollect.PREVIEW_TYPE_CROP;
		mPWCCount = 0;

		if (mImageType == ImageCollect.PREVIEW_TYPE_BCSC)
		{
			GetPreviewImage(ImageCollect.PREVIEW_TYPE_BCSC);	
		}
		else
		{
			GetPreviewImage(ImageCollect.PREVIEW_TYPE_CROP);	
		}
		
		// Shows whichever bitmap GetPreviewImage left in place; it is unchanged if the fetch
		// returned null.
		mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview);

		mCorrectionHistory.clear();
	}

	private void AdjustmentModeSwitchALL()
	{
		// Switching to whole-image mode stacks the pending values with the mask flag false, since
		// they were made in partial mode; there is no hint toast.
		int resId = 0;
		int viewMode = ImageCollectView.VIEW_MODE_ADJUST_ALL;
		AdjustmentModeProc(false, true, resId, viewMode);
	}

	private void AdjustmentModeSwitchPART()
	{
		// Switching to partial mode stacks the pending values with the mask flag true, since they
		// were made in whole-image mode, and shows the partial-adjustment hint.
		int resId = R.string.start_adjustment_partly_message;
		int viewMode = ImageCollectView.VIEW_MODE_ADJUST_PART;
		AdjustmentModeProc(true, true, resId, viewMode);
	}

	private void AdjustmentModeSwitchEXECUTE()
	{
		int resId = 0;
		int viewMode = ImageCollectView.VIEW_MODE_ADJUST_ALL;
		boolean bMaskType = true;
		boolean bResetParam = true;

		// Execute stacks the pending values with the flag of the mode now shown: whole image
		// unless the right switch is checked.
		if (mImageCollectAdjustmentSwitch.getCheckedRadioButtonId() == R.id.AdjustmentModeSwitchRight)
		{
			viewMode = ImageCollectView.VIEW_MODE_ADJUST_PART;
			bMaskType = false;
			bResetParam = true;
		}
		AdjustmentModeProc(bMaskType, bResetParam, resId, viewMode);
	}

	private void AdjustmentModeProc(boolean bMaskType, boolean bResetParam, int resId, int viewMode)
	{
		// Stacks first, so the pending values are recorded before ImageCollect switches its BCSC
		// base to the current image type. A resId of 0 means no toast.
		StackBCSCParams(bMaskType, bResetParam);

		mBcscType = mImageType;
		mImageCollect.SiwtchPreviewImageBCSC(mBcscType);
		
		if (resId > 0 )
		{
			ToastMessage(getString(resId));
		}
		mImageCollectView.SetViewMode(viewMode);
		mImageCollectView.invalidate();
	}

	private void InitBCSC()
	{
		InitBCSCParams();

		// Reset clears the params but keeps the set's image type and after-PWC mark.
		mCorrectionParamSet.Reset();

		// reset the color adjustment preview
		mImageCollect.ResetPreviewImageBCSC();

		mBcscType = mImageType;
		// The color session starts again from the current image type, and the view mode follows
		// the checked adjustment switch.
		mImageCollect.MakePreviewImageBCSC_Init(mBcscType, true);
		
		if (mImageCollectAdjustmentSwitch.getCheckedRadioButtonId() == R.id.AdjustmentModeSwitchRight)
		{
			mImageCollectView.SetViewMode(ImageCollectView.VIEW_MODE_ADJUST_PART);	
		}
		else
		{
			mImageCollectView.SetViewMode(ImageCollectView.VIEW_MODE_ADJUST_ALL);	
		}

		// Shows the unadjusted image of the current type, now that the settings are cleared.
		GetPreviewImage(mImageType);
		mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview);
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  InitBCSCParams
	// [Description]
	// -------------------------------------------------------------------------------------------
	private void InitBCSCParams()
	{
		// The maximum is set before the progress so that the default lies within range. These
		// programmatic changes report fromUser as false, so onProgressChanged does not render.
		mImageCollectAdjustmentBrightnessSeekBar.setMax(SEEK_BAR_STEP);
		mImageCollectAdjustmentBrightnessSeekBar.setProgress(mBcscSeekBarBDefault);
		mImageCollectAdjustmentContrastSeekBar.setMax(SEEK_BAR_STEP);
		mImageCollectAdjustmentContrastSeekBar.setProgress(mBcscSeekBarCDefault);
		mImageCollectAdjustmentSaturationSeekBar.setMax(SEEK_BAR_STEP);
		mImageCollectAdjustmentSaturationSeekBar.setProgress(mBcscSeekBarSDefault);

		mBcscBValue = mBcscBDefault;
		mBcscCValue = mBcscCDefault;
		mBcscSValue = mBcscSDefault;
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  StackBCSCParams
	// [Description]
	// -------------------------------------------------------------------------------------------
	private void StackBCSCParams(boolean bMaskType, boolean bResetParam)
	{
		// Only values that differ from the defaults are stacked, so an untouched session adds
		// nothing. For example, brightness 0.4 with contrast 0 and saturation 0 adds one param.
		if (mBcscBValue != mBcscBDefault || mBcscCValue != mBcscCDefault || mBcscSValue != mBcscSDefault)
		{
			CorrectionParam param = new CorrectionParam();

			param.mMaskType = bMaskType;
			param.mBcscBValue = mBcscBValue;
			param.mBcscCValue = mBcscCValue;
			param.mBcscSValue = mBcscSValue;

			if (bMaskType == false)
			{
				// A partial adjustment also records the painted stroke path, scale, stroke width
				// and preview size, because its area exists only in preview coordinates.
				param.mPointArray = mImageCollectView.GetBcscPointArray();
				param.mScale = mImageCollectView.GetBcscScale();
				param.mStrokeWidth = mImageCollectView.GetBcscStrokeWidth();
				param.mPreviewImageSize = mImageCollect.GetMakedPreviewImageSize();
			}
			mCorrectionParamSet.AddParam(param);

			if (bResetParam)
			{
				// The sliders are reset after stacking, so the same values cannot be stacked
				// twice.
				InitBCSCParams();
			}
		}
	}
	
	/**
	 * One adjustment step: three effect values and, for partial steps, the stroke data and the
	 * preview size it was painted on. The outer activity writes the fields directly.
	 */
	public class CorrectionParam
	{
		private boolean mMaskType;
		private float mBcscBValue;
		private float mBcscCValue;
		private float mBcscSValue;
		private List<List<PointF>> mPointArray;
		private float mScale;
		private float mStrokeWidth;
		/**
		 * Stays 0 x 0 for whole-image steps, which never set it.
		 */
		private Point mPreviewImageSize = new Point(0, 0);

		public boolean GetMaskType() { return mMaskType; }
		public float GetBcscBValue() { return mBcscBValue; }
		public float GetBcscCValue() { return mBcscCValue; }
		public float GetBcscSValue() { return mBcscSValue; }
		public Point GetPreviewImageSize() { return mPreviewImageSize; }
		public List<List<PointF>> GetPointArray() { return mPointArray; }
		public float GetScale() { return mScale; }
		public float GetStrokeWidth() { return mStrokeWidth; }

		/**
		 * Copies into new lists, but the PointF objects are shared with the source; a null point
		 * array becomes an empty list.
		 */
		public CorrectionParam Clone()
		{
			CorrectionParam param = new CorrectionParam();

			param.mMaskType = mMaskType;
			param.mBcscBValue = mBcscBValue;
			param.mBcscCValue = mBcscCValue;
			param.mBcscSValue = mBcscSValue;
			param.mPreviewImageSize = new Point(mPreviewImageSize.x, mPreviewImageSize.y);

			param.mPointArray = new ArrayList<List<PointF>>();

			if (mPointArray != null)
			{
				for (List<PointF> pms : mPointArray)
				{
					List<PointF> pmd = new ArrayList<PointF>();
					for (PointF p : pms)
					{
						pmd.add(p);
					}
					param.mPointArray.add(pmd);
				}
			}
			param.mScale = mScale;
			param.mStrokeWidth = mStrokeWidth;

			return param;
		}
	}
	
	/**
	 * Ordered adjustment steps, together with the image type they apply to and a flag set when
	 * they were applied after a PWC pass.
	 */
	public class CorrectionParamSet
	{
		private List<CorrectionParam> mParamArray = new ArrayList<CorrectionParam>();
		private int mImageType = 0;
		private boolean mAfterPWC = false;

		public void SetImageType(int type) { mImageType = type; }
		public int GetImageType() { return mImageType; }

		public void AddParam(CorrectionParam param) { mParamArray.add(param); }
		public CorrectionParam GetParam(int location) { return mParamArray.get(location); }
		public void SetAfterPWC() { mAfterPWC = true; }
		public boolean GetAfterPWC() { return mAfterPWC; }
		public void Reset() { mParamArray.clear(); }
		public int Size() { return mParamArray.size(); }

		/**
		 * Each param is cloned, so a history entry has its own list and does not follow later
		 * changes to the live set.
		 */
		public CorrectionParamSet Clone()
		{
			CorrectionParamSet cps = new CorrectionParamSet();
			List<CorrectionParam> pa = new ArrayList<CorrectionParam>();

			for (CorrectionParam cp : mParamArray)
			{
				pa.add(cp.Clone());
			}
			cps.mParamArray = pa;	
			cps.mImageType = mImageType;
			cps.mAfterPWC = mAfterPWC;

			return cps;
		}
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  onStartTrackingTouch
	// [Description]
	// -------------------------------------------------------------------------------------------
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
	}	

	// -------------------------------------------------------------------------------------------
	// [Function]  onProgressChanged
	// [Description]
	// -------------------------------------------------------------------------------------------
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Only changes made by the user render a preview; setProgress calls from InitBCSCParams
		// are skipped.
		if (fromUser) SeekBarTracking();
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  onStopTrackingTouch
	// [Description]
	// -------------------------------------------------------------------------------------------
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
	}	

	// -------------------------------------------------------------------------------------------
	// [Function]  SeekBarTracking
	// [Description]
	// -------------------------------------------------------------------------------------------
	private void SeekBarTracking()
	{
		// Maps positions to effect values: brightness and saturation use progress * 0.2 - 1,
		// giving -1 to 1, and contrast uses progress * 0.1, giving 0 to 1. For example, brightness
		// 8 gives 0.6.
		float valueB = mImageCollectAdjustmentBrightnessSeekBar.getProgress();
		float valueC = mImageCollectAdjustmentContrastSeekBar.getProgress();
		float valueS = mImageCollectAdjustmentSaturationSeekBar.getProgress();

		float vb = (valueB * 0.2F) - 1;
		float vc = (valueC * 0.1F);
		float vs = (valueS * 0.2F) - 1;

		// Renders only when one of the effect values has actually changed.
		if (vb != mBcscBValue || vc != mBcscCValue || vs != mBcscSValue)
		{
			mBcscBValue = vb;
			mBcscCValue = vc;
			mBcscSValue = vs;

			PreviewImageBCSC();

			// update UI
			UiCommon.setButtonEnabled(mButtonReset, true);
		}
	}
	
	// -------------------------------------------------------------------------------------------
	// [Function]  PreviewImageBCSC
	// [Description]
	// -------------------------------------------------------------------------------------------
	private void PreviewImageBCSC()
	{
	    // Left switch means the adjustment covers the whole image, right means only the painted
	    // area; the view's scale is passed so the stroke data matches the preview.
	    if (mImageCollectAdjustmentSwitch.getCheckedRadioButtonId() == R.id.AdjustmentModeSwitchLeft)
        {
            mMaskType = ImageCollect.PREVIEW_TYPE_BCSC_MSK_ALL;
        }
        else
        {
            mMaskType = ImageCollect.PREVIEW_TYPE_BCSC_MSK_PRT;
        }

        mImageCollect.MakePreviewImageBCSC_Exec(mMaskType, true, mBcscBValue, mBcscCValue, mBcscSValue, mImageCollectView.GetBcscScale());
		// The adjusted result is fetched as the BCSC_DST type and shown.
		GetPreviewImage(ImageCollect.PREVIEW_TYPE_BCSC_DST);
		mImageCollectView.SetPreviewBitmapAndCropData(mBitmapPreview);
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  GetPreviewImage
	// [Description]
	// -------------------------------------------------------------------------------------------
	private void GetPreviewImage(int type)
	{
		// Only the CROP, PWC and BCSC types become the current image type and refresh the save
		// button.
		if (type == ImageCollect.PREVIEW_TYPE_CROP || type == ImageCollect.PREVIEW_TYPE_PWC || type == ImageCollect.PREVIEW_TYPE_BCSC)
		{
			mImageType = type;
			SaveButtonState();	
		}

		// BCSC_DST and BCSC are fetched every time because their content changes with the slider
		// values; other types are fetched only when they differ from the cached one. A null result
		// keeps the old bitmap and mPreviewType.
		if (type == ImageCollect.PREVIEW_TYPE_BCSC_DST || type == ImageCollect.PREVIEW_TYPE_BCSC || type != mPreviewType)
		{
			Bitmap bitmap = mImageCollect.GetPreviewImage(type);
			if (bitmap != null) 
			{
				if (mBitmapPreview != null)
				{
					// The old bitmap is recycled only once a replacement exists.
					mBitmapPreview.recycle();
				}
				mBitmapPreview = bitmap;
				mPreviewType = type;
			}
		}
	}
	
	// -------------------------------------------------------------------------------------------
	// [Function]  setDocumentSize
	// [Description]
	// -------------------------------------------------------------------------------------------
	protected void setDocumentSize()
	{
		Intent intent;

        intent = new Intent(this, DocumentSizeSettingActivity.class);
        // Started for a result so that onActivityResult can reload the chosen size.
        startActivityForResult(intent, REQUEST_CODE_ORG_PAPER_SIZE_SELECT);
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  GetCacheFolder
	// [Description]
	// -------------------------------------------------------------------------------------------
	private File GetCacheFolder(boolean bPrintData)
	{
		File dir;

		if( bPrintData )
		{
			// true selects the app's external files folder under the print-data subfolder; false
			// selects the external storage root.
			dir = getExternalFilesDir(ICPD_FOLDER_PRINT_DATA);
		}
		else
		{
			dir = Environment.getExternalStorageDirectory();
		}
		return dir;
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  MakePrintData
	// [Description]
	// -------------------------------------------------------------------------------------------
	private void MakePrintData(boolean bPrintData, int nextAction)
	{
		Thread thread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// On a worker thread, the full image is cropped to print size with the stored
				// corner points, the paper size, the image type and the confirmed color history.
				mImageCollect.MakeCropPrintSizeImage(mPointPreviewCropPoint, mPaperSize, mImageType, mCorrectionHistory);

				// save print data
				if (mImageCollect.SaveExecute(bPrintData, mImageType, mPaperSize) && bPrintData == false)
				{
					// Only when saving, and only if SaveExecute succeeds, the file at
					// GetSavePath(true) is registered as a JPEG in the shared media store with the
					// current time.
					Uri uri = Uri.fromFile(new File(mImageCollect.GetSavePath(true)));
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, uri.getLastPathSegment());
					values.put(MediaStore.Images.Media.DISPLAY_NAME, uri.getLastPathSegment());
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					values.put(MediaStore.Images.ImageColumns.DATA, uri.getPath()); 
					values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
					getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}

				// Posted whatever the outcome; the finish handlers read the save path to decide
				// what to show.
				mHandler.sendEmptyMessage(nextAction);
				return;
			}
		});
		thread.start();
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  GetPaperInfo
	// [Description]
	// -------------------------------------------------------------------------------------------
	private void GetPaperInfo()
	{
		// Reset to 0 x 0, so an id of exactly -1 leaves the size at zero.
		mPaperSize.width = 0;
		mPaperSize.height = 0;
		RegistedDocumentSizeList list = RegistedDocumentSizeList
				.getInstance(this);
		mDocumentSizeInfo = list.getCurrentDocumentSize();

		int paperId = mDocumentSizeInfo.getPaperId();
		int scaleId = mDocumentSizeInfo.getScaleId();

		// Ids of 0 or more take their dimensions from the paper table; ids below -1 use the
		// document's own width and height.
		if (paperId > -1) {
			mMediaInfo = new MediaInfo.PaperSize_constants();
			if (mMediaInfo != null) {
				mInfoPaper = mMediaInfo.getStringId(mDocumentSizeInfo
						.getPaperId());
				if (mInfoPaper != null) {
					mPaperSize.width = mInfoPaper.getPaper_width();
					mPaperSize.height = mInfoPaper.getPaper_height();
				}
			}

		} else if (paperId < -1) {
			double w = mDocumentSizeInfo.getWidth();
			double h = mDocumentSizeInfo.getHeight();
			// Custom sizes are scaled to 360 units per inch: 210 mm gives 210 / 25.4 * 360 ≈
			// 2976.4, and 8.5 in gives 3060.
			if (scaleId == DocumentSizeInfo.SCALE_TYPE_MM) {
				// mm*360/25.4=(w/25.4)*360
				mPaperSize.width = (w / 25.4) * 360;
				mPaperSize.height = (h / 25.4) * 360;
			} else {
				mPaperSize.width = w * 360;
				mPaperSize.height = h * 360;
			}
		}
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  getDocumentSizeText
	// [Description]
	// -------------------------------------------------------------------------------------------
	private String getDocumentSizeText()
	{
		String strDocText = new String();
		// User-defined sizes show their dimensions, with Locale.US so the decimal separator is a
		// dot, for example "(8.5 x 11.0 in)" or "(210 x 297 mm)"; other sizes show only their
		// name.
		if (DocumentSizeInfo.PAPER_USER_DEFINE == mDocumentSizeInfo.getPaperId())
		{
			String s;
			if (DocumentSizeInfo.SCALE_TYPE_INCH == mDocumentSizeInfo.getScaleId())
			{
				s = "%s (%.1f x %.1f in)";
			}
			else
			{
				s = "%s (%.0f x %.0f mm)";
			}
			strDocText = String.format(Locale.US, s
				, mDocumentSizeInfo.getDocSizeName(this)
				, (float)mDocumentSizeInfo.getWidth()
				, (float)mDocumentSizeInfo.getHeight());
		}
		else
		{
			strDocText = mDocumentSizeInfo.getDocSizeName(this);
		}

		return strDocText;
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  startPrintPreviewActivity
	// [Description]
	// -------------------------------------------------------------------------------------------
	private void startPrintPreviewActivity(String path)
	{
		// Image resources are released before finishing; the caller has already read the path.
		releaseResource();
	
		// A null path returns RESULT_CANCELED instead of the path extra.
		if (path != null)
		{
			// set result
			Intent result = new Intent();
			result.putExtra(RESULT_COLLECTED_FILE_NAME, path);
			setResult(RESULT_OK, result);
		}
		else
		{
			// set result
			setResult(RESULT_CANCELED);
		}

		finish();
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  palletShow
	// [Description]
	// -------------------------------------------------------------------------------------------
	private void palletShow()
	{
		// Toggles the palette and sets the button's arrow glyph to match the new state.
		if (mImageCollectPalletLayout.getVisibility() == View.VISIBLE)
		{
			mImageCollectPalletLayout.setVisibility(View.GONE);
			mImageCollectPalletButton.setText("\u25B2"); 
		}
		else
		{
			mImageCollectPalletLayout.setVisibility(View.VISIBLE);
			mImageCollectPalletButton.setText("\u25BC"); 
		}
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  LoadProgressShow
	// [Description]
	// -------------------------------------------------------------------------------------------
	private void LoadProgressShow()
	{
		// The isShowing guards let show and dismiss messages arrive more than once without effect.
		if (mProgressDialog != null && mProgressDialog.isShowing() == false)
		{
			mProgressDialog.show();
		}
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  LoadProgressHide
	// [Description]
	// -------------------------------------------------------------------------------------------
	private void LoadProgressHide()
	{
		if (mProgressDialog != null && mProgressDialog.isShowing() == true)
		{
			mProgressDialog.dismiss();
		}
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  MessageBox
	// [Description]
	// -------------------------------------------------------------------------------------------
	private void MessageBox(int type, int title, int message, int positiveaction)
	{
		// String-resource overloads resolve the text and delegate. A title of -1 means no title;
		// an action of -1 means the button has no listener.
		String mes = getString(message);
		MessageBox(type, title, mes, positiveaction, -1);
	}

	private void MessageBox(int type, int title, int message, int positiveaction, int negativeaction)
	{
		String mes = getString(message);
		MessageBox(type, title, mes, positiveaction, negativeaction);
	}

	private void MessageBox(int type, int title, String message, int positiveaction, int negativeaction)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);

		dlg.setCancelable(false);

		if (title != -1)
		{
			dlg.setTitle(title);
		}

		if (message != null)
		{
			dlg.setMessage(message);
		}

		DialogInterface.OnClickListener positiveListener = null;
		if (positiveaction != -1)
		{
			// The positive button posts its action code to the shared handler, so the follow-up
			// runs in executeMessage.
			positiveListener = new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					mHandler.sendEmptyMessage(positiveaction);
				}
			};
		}

		DialogInterface.OnClickListener negativeListener = null;
		if (negativeaction != -1)
		{
			negativeListener = new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					mHandler.sendEmptyMessage(negativeaction);
				}
			};
		}

		// YES_NO shows both buttons, OK only the positive one, and CANCEL only the negative one; a
		// button without a listener just closes the dialog.
		if (type == MESSAGE_BOX_TYPE_YES_NO)
		{
			dlg.setPositiveButton(R.string.str_yes, positiveListener);
			dlg.setNegativeButton(R.string.str_no, negativeListener);
		}
		else if (type == MESSAGE_BOX_TYPE_OK)
		{
			dlg.setPositiveButton(R.string.str_ok, positiveListener);
		}
		else if (type == MESSAGE_BOX_TYPE_CANCEL)
		{
			dlg.setNegativeButton(R.string.str_cancel, negativeListener);
		}
		// Not cancelable, so the user must press one of the buttons.
		mMessageDialog = dlg.create();
		mMessageDialog.show();
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  releaseResource
	// [Description]
	// -------------------------------------------------------------------------------------------
	private void releaseResource()
	{
		// Each reference is nulled after release, so a repeated call skips what is already freed.
		if (mImageCollectView != null)
		{
			mImageCollectView.ReleaseResource();
			mImageCollectView = null;
		}

		if (mImageCollect != null)
		{
			mImageCollect.ReleaseImageCollect();
			mImageCollect = null;
		}


		if (mBitmapPreview != null)
		{
			mBitmapPreview.recycle();
			mBitmapPreview = null;
		}

		System.gc();
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  SaveButtonState
	// [Description]
	// -------------------------------------------------------------------------------------------
	private void SaveButtonState()
	{
		// Indexes the four-entry table with mImageType.
		UiCommon.setButtonEnabled(mButtonSave, mSaveApprovalTable[mImageType]);	
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  SaveButtonDisable
	// [Description]
	// -------------------------------------------------------------------------------------------
	private void SaveButtonDisable()
	{
		// Clears the flag for the current type, which stays off until crop mode resets the table.
		mSaveApprovalTable[mImageType] = false;

		UiCommon.setButtonEnabled(mButtonSave, mSaveApprovalTable[mImageType]);	
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  activityModeChange
	// [Description]
	// -------------------------------------------------------------------------------------------
	private void activityModeChange(int mode)
	{
		// Buttons are looked up in the toolbar being shown, because each toolbar has its own
		// execute_button; mButtonExecute then refers to the visible one.
		if (mode == ACTIVITY_MODE_CROP_IMAGE)
		{
			mImageCollectPreviewLayout.setVisibility(View.VISIBLE);
			mImageCollectPaperSizeInfo.setVisibility(View.VISIBLE);
			mImageCollectPalletButton.setVisibility(View.INVISIBLE);

			mImageCollectSwitchLayout.setVisibility(View.GONE);
			mImageCollectPalletLayout.setVisibility(View.GONE);

			mTitleText.setText(R.string.crop_image_title);
			mButtonBack.setText(R.string.back_button);

			mToolbarCropImage.setVisibility(View.VISIBLE);
			mToolbarEnhanceText.setVisibility(View.GONE);
			mToolbarColorAdjustment.setVisibility(View.GONE);
			
			mButtonDocSize = (Button)mToolbarCropImage.findViewById(R.id.document_size_button);
			mButtonDocSize.setOnClickListener(this);
			mButtonExecute = (Button)mToolbarCropImage.findViewById(R.id.execute_button);
			mButtonExecute.setText(R.string.execute_button);
			mButtonExecute.setOnClickListener(this);

			mImageCollectView.SetViewMode(ImageCollectView.VIEW_MODE_CROP);

			// save button approval
			mSaveApprovalTable[0] = false;
			// Index 0 is disabled and indexes 1 to 3 are enabled each time crop mode is entered.
			mSaveApprovalTable[1] = true;
			mSaveApprovalTable[2] = true;
			mSaveApprovalTable[3] = true;
		}
		else if (mode == ACTIVITY_MODE_ENHANCE_TEXT)
		{
			mImageCollectPreviewLayout.setVisibility(View.VISIBLE);
			mImageCollectPaperSizeInfo.setVisibility(View.INVISIBLE);
			mImageCollectPalletButton.setVisibility(View.INVISIBLE);

			mImageCollectSwitchLayout.setVisibility(View.VISIBLE);
			mImageCollectPalletLayout.setVisibility(View.GONE);

			mTitleText.setText(R.string.enhance_text_title);
			mButtonBack.setText(R.string.back_button);

			mToolbarCropImage.setVisibility(View.GONE);
			mToolbarEnhanceText.setVisibility(View.VISIBLE);
			mToolbarColorAdjustment.setVisibility(View.GONE);

			mButtonSave = (Button)mToolbarEnhanceText.findViewById(R.id.save_button);
			mButtonSave.setOnClickListener(this);
			mButtonColorAdjustment = (Button)mToolbarEnhanceText.findViewById(R.id.color_adjustmentt_button);
			mButtonColorAdjustment.setOnClickListener(this);
			mButtonExecute = (Button)mToolbarEnhanceText.findViewById(R.id.execute_button);
			mButtonExecute.setText(R.string.print_preview_button);
			mButtonExecute.setOnClickListener(this);

			// The view mode follows the enhance step.
			mImageCollectView.SetViewMode(ImageCollectView.VIEW_MODE_ENHANCE);
		}
		else if (mode == ACTIVITY_MODE_COLOR_ADJUSTMENT)
		{
			mImageCollectPreviewLayout.setVisibility(View.VISIBLE);
			mImageCollectPaperSizeInfo.setVisibility(View.INVISIBLE);
			mImageCollectPalletButton.setVisibility(View.VISIBLE);

			mImageCollectSwitchLayout.setVisibility(View.GONE);
			mImageCollectPalletLayout.setVisibility(View.VISIBLE);

			mTitleText.setText(R.string.color_adjustment_title);
			mButtonBack.setText(R.string.cancel_button);

			mToolbarCropImage.setVisibility(View.GONE);
			mToolbarEnhanceText.setVisibility(View.GONE);
			mToolbarColorAdjustment.setVisibility(View.VISIBLE);

			mButtonReset = (Button)mToolbarColorAdjustment.findViewById(R.id.reset_button);
			mButtonReset.setOnClickListener(this);
			// Reset starts disabled and turns on once a slider changes or the mask edge is
			// detected again.
			UiCommon.setButtonEnabled(mButtonReset, false);	

			mButtonExecute = (Button)mToolbarColorAdjustment.findViewById(R.id.execute_button);
			mButtonExecute.setText(R.string.execute_button);
			mButtonExecute.setOnClickListener(this);

			// Color mode always opens on the whole-image side; AdjustmentModeSwitchALL then stacks
			// any values still pending.
			mImageCollectAdjustmentSwitchId = R.id.AdjustmentModeSwitchLeft;
			mImageCollectAdjustmentSwitch.check(mImageCollectAdjustmentSwitchId);

			AdjustmentModeSwitchALL();

			mImageCollectView.SetViewMode(ImageCollectView.VIEW_MODE_ADJUST_ALL);
		}

		// The mode is recorded last, after all views are set for it.
		mActivityMode = mode;
	}

	// -------------------------------------------------------------------------------------------
	// [Class]  CustomToast
	// [Description] toast that is re-shown repeatedly until cancelled
	// -------------------------------------------------------------------------------------------
	@SuppressLint("ShowToast")
	private class CustomToast implements Runnable
	{
		private Toast mToast = null;
		private long mDuration = 0;
		private Handler mHandlerCustomToast = new Handler();
		private boolean mBreak = false;

		public void makeText(Context context, CharSequence text, int xOffset, int yOffset)
		{
			// Target total time on screen: 10 seconds.
			mDuration = 10 * 1000L;
			mBreak = false;
			mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			mToast.setGravity( Gravity.CENTER, xOffset, yOffset );

			View v = mToast.getView();
			// Dark gray background with white text in every TextView child of the toast's view.
			v.setBackgroundColor(Color.DKGRAY);
			if( v instanceof ViewGroup )
			{
				ViewGroup g = (ViewGroup)v;
				for(int i=0;i<g.getChildCount();i++)
				{
					View c = g.getChildAt(i);
					if( c instanceof TextView )
					{
						((TextView)c).setTextColor(Color.WHITE);
					}
				}
			}
			// A touch on the toast cancels the whole repeating sequence.
			v.setOnTouchListener(
				new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) 
					{
						if(event.getAction()==MotionEvent.ACTION_DOWN)
						{
							CustomToast.this.cancel();
						}
						return false;
					}
				}
			);
		}

		// -------------------------------------------------------------------------------------------
		// [Function]  show
		// [Description]
		// -------------------------------------------------------------------------------------------
		public void show()
		{
			// Posts itself at 0, 1000, and so on up to 8000 ms (while i is below 9000), nine short
			// toasts in a row.
			for(int i=0;i<mDuration-1000;i+=1000)
			{
				mHandlerCustomToast.postDelayed(this, i);
			}
		}

		// -------------------------------------------------------------------------------------------
		// [Function]  cancel
		// [Description]
		// -------------------------------------------------------------------------------------------
		public void cancel()
		{
			// The flag makes any pending run remove the remaining callbacks, and the toast on
			// screen is hidden at once.
			mBreak  = true;
			mToast.cancel();			
		}

		// -------------------------------------------------------------------------------------------
		// [Function]  run
		// [Description]
		// -------------------------------------------------------------------------------------------
		@Override
		public void run() 
		{
			if(!mBreak)
			{
				mToast.show();
			}
			else
			{
				mHandlerCustomToast.removeCallbacks(this);
			}
		}
	}

	// -------------------------------------------------------------------------------------------
	// [Function]  ToastMessage
	// [Description]
	// -------------------------------------------------------------------------------------------
	private void ToastMessage(CharSequence text)
	{
		if(mCustomToast != null){ 
			mCustomToast.cancel(); 
			mCustomToast = null;
		}

		// Arms the overlay so the next touch anywhere on the frame cancels this hint.
		mDaemonView.SetHandler(mHandler);

		// Half the height difference between the preview and the whole layout; for example, 1000
		// and 1200 give -100, which moves the toast 100 px up from the center.
		int yOffset = (mImageCollectPreviewLayout.getHeight() - mImageCollectLayout.getHeight()) / 2;

		mCustomToast = new CustomToast();
		mCustomToast.makeText(this, text, 0, yOffset );
		mCustomToast.show();
	}

	private static CropImageActivity mCropImageActivity = null;
	

	/**
	 * One-shot touch catcher. It is invisible until SetHandler arms it, and disarms itself on the
	 * first touch down.
	 */
	private class DaemonView extends View
	{
		public void SetHandler(Handler handler)
		{
			mHandlerAvtivity = handler;
			setVisibility(View.VISIBLE);
		}


		private Handler mHandlerAvtivity = null;

		public DaemonView(Context context) 
		{
			super(context);
			Init();
		}

		public DaemonView(Context context, AttributeSet attrs) 
		{
			super(context, attrs);
			Init();
		}

		public DaemonView(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
			Init();
		}

		private void Init()
		{
			// Starts hidden, transparent and filling its parent frame.
			setVisibility(View.INVISIBLE);
			setBackgroundColor(Color.argb(0, 0, 0, 0));

			ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			);
			setLayoutParams(params);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// ACTION_MASK strips the pointer index, so any first-down action is matched.
			int action = event.getAction() & MotionEvent.ACTION_MASK;

			switch (action)
			{
			case MotionEvent.ACTION_DOWN:
				if(mHandlerAvtivity != null)
				{
					mHandlerAvtivity.sendEmptyMessage(MSG_PREVIEW_TOUCH_EVENT_ACTION_DOWN);
					// The handler is dropped and the view hidden, so only the first down is
					// reported.
					mHandlerAvtivity = null;
					setVisibility(View.INVISIBLE);
				}
				break;
			}
			// Returning false leaves the touch free for the views beneath it in the frame.
			return false;
		}
	}
	
	/**
	 * Logging wrapper: d always logs, while v, i, w and e log only while a debugger is attached.
	 */
	static class EPxLog
	{
		public static final void d(String tag, String msg)
		{
			Log.d(tag, msg);
		}

		public static final void v(String tag, String msg)
		{
			if (Debug.isDebuggerConnected())
			{
				Log.v(tag, msg);
			}
		}

		public static final void i(String tag, String msg)
		{
			if (Debug.isDebuggerConnected())
			{
				Log.i(tag, msg);
			}
		}

		public static final void w(String tag, String msg)
		{
			if (Debug.isDebuggerConnected())
			{
				Log.w(tag, msg);
			}
		}

		public static final void e(String tag, String msg)
		{
			if (Debug.isDebuggerConnected())
			{
				Log.e(tag, msg);
			}
		}
	}
}
