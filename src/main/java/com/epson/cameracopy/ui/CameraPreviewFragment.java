/*
 * Shows the back camera's live preview through an OpenCV view and draws an alignment guide and
 * tilt cursor on each frame. In auto-photo mode it also detects a paper rectangle and takes a
 * picture once the device is level and has been still long enough. onCreateView wires the buttons
 * and the sensor adapter, and onResume enables the view and the sensor. Each frame passes through
 * onCameraFrame, which runs sensorAndCamera for detection, capture and periodic autofocus, then
 * draws the guide. The volatile mPictureTaking flag links frames and buttons: while it is set,
 * frames come back unaltered and clicks do nothing. A successful capture opens
 * ImagePreviewActivity, and the following onResume clears the flag.
 */
package com.epson.cameracopy.ui;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.epson.cameracopy.alt.FileUtils;
import com.epson.cameracopy.alt.UiCommon;
import com.epson.cameracopy.device.AptSensorAdapter;
import com.epson.cameracopy.device.CameraBridgeViewBase;
import com.epson.cameracopy.device.CameraFile;
import com.epson.cameracopy.device.CameraPreviewControl;
import com.epson.cameracopy.device.OpenCvCameraView;
import com.epson.cameracopy.device.RectangleDetector;
import com.epson.mobilephone.cameracopy.R;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.imgproc.Imgproc;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

public class CameraPreviewFragment extends Fragment
	implements CameraBridgeViewBase.CvCameraViewListener2, OpenCvCameraView.AutoFocusCallBack {
	
	/**
	 * Handed to the sensor adapter in onCreateView as its reference acceleration.
	 */
	private static final double REFERENCE_ACCELARATION = 0.45;

	/**
	 * Rectangle edge colours for the RGBA frame: index 0 is used normally, index 1 when myDrawRect
	 * is told the angle allows auto capture.
	 */
	private static final Scalar[] PAPER_SQUARE_COLOR = {
		new Scalar(255,0,0,255),
		new Scalar(0,255,0,255) };

	/**
	 * Fill colour for the first INIT_SPAN frames after each resume.
	 */
	private static final Scalar COLOR_BLACK = new Scalar(0,0,0,255);

	// 自動撮影を行う端末角度の範囲
	private final double AUTO_PICTURE_RANGE_VALUE =
		AptSensorAdapter.getRangeCompValue(20);

	// 画面に四角形を検出・表示する端末角度の範囲
	private final double PAPER_DETECT_VALUE =
		AptSensorAdapter.getRangeCompValue(45);

	/**
	 * Started in onResume and stopped in onPause and while a picture is being taken; its tilt and
	 * last-over time drive detection, capture and autofocus.
	 */
	private final AptSensorAdapter mSensorEventListener
		      = new AptSensorAdapter();

	private OpenCvCameraView mOpenCvCameraView;

	private final Scalar mGridColor = new Scalar(255,163, 0, 255);

	private final int mGridColorWidth = 1;
	private final Scalar mPositionCursorColor = new Scalar(255,0,0,255);

	/**
	 * Filled from the frame size during the first frames and used as the far corner of the black
	 * rectangle.
	 */
	private final Point mScreenSize = new Point();

	private View mFunctionBarView;
	private View mTitleView;
	
	private boolean mAutoPhotoMode;

	private CameraPreviewControl mCameraPreviewControl;

	// オートフォーカス制御用の時刻
	private long mPAfTime;

	/**
	 * Replaced by each frame's rgba Mat in onCameraFrame and released in onCameraViewStopped.
	 */
	private Mat mRgba;

	private int mDisplayRotation;

	private final int mPaperSquareCircleSize = 20;
	private float mDisplayDensity;
	/**
	 * Scales a sensor position into a share of the half-width or half-height: with a position of
	 * 10, the cursor moves about 0.51 of midx from the centre.
	 */
	private final float mPositionCursorDispRate = 0.05098581F;
	/**
	 * Milliseconds that must pass since the sensor adapter's last-over time before auto capture
	 * fires.
	 */
	private final long mAutoPictureStillTime = 3000;

	/**
	 * Volatile because it is set after startActivity in the capture callback and read back in
	 * onResume.
	 */
	private volatile boolean mPreviewActivityStarted;
	private SimpleMessageDialogFragment mCameraPictureLowResolutionDialog;
	private Button mPhotoSelectButton;
	private Button mSettingButton;
	private Button mPhtographButton;
	private Button mInformationButton;

	/**
	 * Set only inside synchronized takePicture; cleared on capture failure or in onResume.
	 */
	private volatile boolean mPictureTaking;
	
	/**
	 * Counts frames since the last onResume; while below INIT_SPAN, onCameraFrame blacks out the
	 * whole frame.
	 */
	private int mInitCount;
	private final int INIT_SPAN = 2;
	
	/**
	 * Fixed in onCreateView from hasBackCamera; when false, onCameraFrame does no drawing and
	 * onResume never enables the view.
	 */
	private boolean mHasCamera;
    /**
     * Consumed once by onCreateView, so the no-camera dialog appears at most once per call of
     * setAppInitFlag(true).
     */
    private boolean noCameraDialog;

    /**
     * Only sets the flag, never clears it; it must run before onCreateView to affect the dialog.
     */
    public void setAppInitFlag(boolean isAppInitFirst)
    {
        if(isAppInitFirst)
        {
            this.noCameraDialog = true;
        }
    }

	static {
		// Loads OpenCV's native libraries when the class is loaded, before any Mat or Imgproc
		// call.
		OpenCVLoader.initDebug();
	}

	public CameraPreviewFragment() {
	}

	public boolean isPreviewActivityStarted() {
		return mPreviewActivityStarted;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView =
			inflater.inflate(R.layout.fragment_camera_preview, container, false);

		// Must come before the camera check, because the else branch disables buttons that this
		// call looks up.
		setButtonListener(fragmentView);

		mOpenCvCameraView =
			(OpenCvCameraView) fragmentView.findViewById(R.id.view1);
		
		// 背面カメラが無い場合は撮影関連のボタンを無効に
		if(CameraPreviewControl.hasBackCamera()) {
			mHasCamera = true;
			mOpenCvCameraView.setCvCameraViewListener(this);
		} else {
			mHasCamera = false;
			
			UiCommon.setButtonEnabled(mPhtographButton, false);
			UiCommon.setButtonEnabled(mSettingButton, false);
			
			// A null savedInstanceState keeps the dialog from reappearing when the fragment is
			// recreated.
			if (savedInstanceState == null && this.noCameraDialog) {
	            this.noCameraDialog = false;
			    SimpleMessageDialogFragment msgDialog
			        = SimpleMessageDialogFragment.newInstance(
			                R.string.back_camera_not_exists_message);
			    msgDialog.show(getFragmentManager(), "error-dialog");
			}
		}
		
		mOpenCvCameraView.setVisibility(View.VISIBLE);

		WindowManager windowManager = (WindowManager)
			getActivity().getSystemService(Context.WINDOW_SERVICE);

		// The rotation lets the sensor adapter map device tilt to screen axes for the cursor.
		mDisplayRotation = windowManager.getDefaultDisplay().getRotation();
		// センサー情報と Display Rotation の反映
		mSensorEventListener.setDisplayRotation(mDisplayRotation);
		mSensorEventListener.setSensorManager(
			(SensorManager)getActivity().getSystemService(
				Context.SENSOR_SERVICE));

		mSensorEventListener.setReferenceAccelaration(REFERENCE_ACCELARATION);

		mTitleView = fragmentView.findViewById(com.epson.iprint.wifidirect.R.id.title);
		mFunctionBarView = fragmentView.findViewById(R.id.function_bar);

		DisplayMetrics metrics =
			getActivity().getResources().getDisplayMetrics();

		// Used in drawSensorPos to turn the cursor radius from dp into pixels.
		mDisplayDensity = metrics.density;

		return fragmentView;
	}

	private void setButtonListener(View fragmentView) {
		mPhotoSelectButton =
			(Button) fragmentView.findViewById(R.id.photo_select_button);

		mPhotoSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Each button ignores clicks while a capture is in progress.
			    if (!mPictureTaking) {
			        startPhotoSelectActivity();
			    }
			}
		});

		mSettingButton =
			(Button) fragmentView.findViewById(R.id.setting_button);

		mSettingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    if (!mPictureTaking) {
			        startSettingActivity();
			    }
			}
		});

		mPhtographButton =
			(Button) fragmentView.findViewById(R.id.photograph_button);

		mPhtographButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    if (!mPictureTaking) {
			        takePicture();
			    }
			}
		});

		mInformationButton =
			(Button) fragmentView.findViewById(R.id.information_button);

		mInformationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    if (!mPictureTaking) {
			        startInformationActivity();
			    }
			}
		});

	}

	private void startInformationActivity() {
		Intent intent = new Intent(getActivity(), InformationActivity.class);
		startActivity(intent);
	}

	private void startSettingActivity() {
		Intent intent = new Intent(getActivity(), CameraPreviewOptionActivity.class);
		startActivity(intent);
	}

	private void startPhotoSelectActivity() {
		Intent intent = new Intent(getActivity(), PhotoFolderActivity.class);
		startActivity(intent);
	}

	@Override
	public void onCameraViewStarted(int width, int height) {
		mRgba = new Mat(width, height, CvType.CV_8UC4);

		// Must run before checkPictureSize, which decides its message by whether this filtered
		// list is empty.
		savePictureSizeList();
		
        checkPictureSize();
	}

	// camera の撮影できるサイズを保存
	private void savePictureSizeList() {
		if (mOpenCvCameraView != null) {
			List<Camera.Size> pictureSizeList =
				mOpenCvCameraView.getPictureSizeList();

			if (pictureSizeList != null) {
				Iterator<Camera.Size> iterator = pictureSizeList.iterator();

				while (iterator.hasNext()) {
					Camera.Size camSize = iterator.next();

					// 100万画素未満のサイズは除外
					if (camSize.width * camSize.height < 1000000) {
						// For example, 1280x720 = 921,600 pixels is removed, while 1600x1200 =
						// 1,920,000 is kept.
						iterator.remove();
					}
				}

				CameraPreviewControl cpc =
					CameraPreviewControl.getInstance(getActivity());

				cpc.setCameraPictureSizes(pictureSizeList); 
			}
		}
	}

	/**
	 * Warns only in auto resolution mode and only when the camera's chosen picture size is under
	 * one million pixels. The message depends on whether any size of at least one million pixels
	 * was stored.
	 */
	private void checkPictureSize() {
		CameraPreviewControl cpc =
			CameraPreviewControl.getInstance(getActivity());

		if (cpc.getPictureResolutionMode() == CameraPreviewControl.PICTURE_RESOLUTION_MODE_AUTO) {

			if (mOpenCvCameraView != null) {
				Camera.Size pictrueSize = mOpenCvCameraView.getCameraPictureSize();

				if (pictrueSize != null &&
					(pictrueSize.width * pictrueSize.height) <
						1000000) {
					int msgResId = R.string.camera_picture_low_message;
					List<android.graphics.Point> hiresoPictureSizes =
						cpc.getCameraPictureSizes();

					if (hiresoPictureSizes == null ||
						hiresoPictureSizes.size() <= 0) {
						msgResId = R.string.has_no_hireso_picture_message;
					}

					// Kept in a field so onCameraViewStopped can dismiss it.
					mCameraPictureLowResolutionDialog =
						SimpleMessageDialogFragment.newInstance(msgResId);

					mCameraPictureLowResolutionDialog.show(
							getFragmentManager(),
							"camera-resolution-warning-dialog");

				}
			}
		}
	}

	@Override
	public void onCameraViewStopped() {
		mRgba.release();

		if (mCameraPictureLowResolutionDialog != null) {
			mCameraPictureLowResolutionDialog.dismiss();
			mCameraPictureLowResolutionDialog = null;
		}
	}

	/**
	 * Draws a centre cross spanning 1/10 to 9/10 of the width and band height, L-shaped marks near
	 * the four corners, and, when angleFlag is set, a cursor placed by device tilt. View measures
	 * are turned into frame pixels by dividing by the view's scale.
	 */
	private void drawSensorPos(Mat rgba, boolean angleFlag) {

		int myh = rgba.height();

		// zero Size で例外になる場合がある
		if(myh > 0) {
			double scale = 1 / mOpenCvCameraView.getScale(); 

			int titileHeightOnScreen   = (int)(mTitleView.getBottom()*scale);
			int functionHeightOnScreen = (int)(mFunctionBarView.getHeight()*scale);

			int onScreenHeight = (int)(mOpenCvCameraView.getHeight()*scale);

			int calcMyPos = 0;
			double calcMyHeight = myh;

			// When the frame plus title and bar is taller than the view, the guide is limited to
			// the visible band. With a view height of 1000, frame 900, title 100 and bar 150, the
			// sum 1150 exceeds 1000, so calcMyPos = 100 - 50 = 50 and calcMyHeight = 750.
			if( (titileHeightOnScreen+functionHeightOnScreen+myh) > onScreenHeight ) {
				// 上下のタイトル、コントロールバーを重ねるのは無理
				calcMyPos = (int)(titileHeightOnScreen-((onScreenHeight-myh)/2d));
				calcMyHeight = onScreenHeight-titileHeightOnScreen-functionHeightOnScreen;
			}

			Size size = rgba.size();
			double midx = size.width/2;
			double midy = calcMyHeight/2;
			double x1_10 = size.width/10;
			double y1_10 = calcMyHeight/10;
			double y1_10pos = calcMyPos + y1_10;

			Point p0 = new Point(); 
			Point p1 = new Point(); 

			p0.x = midx - 1;  
			p0.y = y1_10pos;
			p1.x = midx - 1;

			p1.y = calcMyPos + calcMyHeight-y1_10;
			// Vertical centre line from 1/10 to 9/10 of the band; the second line is horizontal
			// through its middle.
			Imgproc.line(rgba, p0, p1, mGridColor, mGridColorWidth);

			p0.x = x1_10;
			p0.y = calcMyPos+midy;
			p1.x = size.width-x1_10;
			p1.y = calcMyPos+midy;
			Imgproc.line(rgba, p0, p1, mGridColor, mGridColorWidth);

			double x1_20 = size.width/20;
			double y1_20 = calcMyHeight/20;
			double y1_20pos = y1_20+calcMyPos;

			// Corner marks run from 1/20 to 3/20 in from each edge, with y values offset by
			// calcMyPos into the band.
			double x3_20 = x1_20*3;
			double x17_20 = size.width-x3_20;
			double x19_20 = size.width-x1_20; 

			double y3_20 = calcMyPos + y1_20*3;
			double y17_20 = calcMyPos+calcMyHeight-y1_20*3;
			double y19_20 = calcMyPos+calcMyHeight-y1_20;

			// 短い横線
			p0.x = x1_20;  
			p0.y = y1_20pos;
			p1.x = x3_20;
			p1.y = y1_20pos;
			Imgproc.line(rgba, p0, p1, mGridColor, 2);

			p0.x = x17_20;
			p0.y = y1_20pos;
			p1.x = x19_20;
			p1.y = y1_20pos;

			Imgproc.line(rgba, p0, p1, mGridColor, 2);

			p0.x = x1_20;
			p0.y = y19_20;
			p1.x = x3_20; 
			p1.y = y19_20;
			Imgproc.line(rgba, p0, p1, mGridColor, 2);

			p0.x = x17_20; // bottom
			p0.y = y19_20;
			p1.x = x19_20; 
			p1.y = y19_20;
			Imgproc.line(rgba, p0, p1, mGridColor, 2);

			// 短い縦線
			p0.x = x1_20;   // left x 1/20
			p0.y = y1_20pos; // top   y1/20pos
			p1.x = x1_20;   // left x 1/20
			p1.y = y3_20;   // y 3/20
			Imgproc.line(rgba, p0, p1, mGridColor, 2);

			p0.x = x1_20;
			p0.y = y17_20;
			p1.x = x1_20;
			p1.y = y19_20; // bottom y 19/20
			Imgproc.line(rgba, p0, p1, mGridColor, 2);

			p0.x = x19_20;
			p0.y = y1_20pos;
			p1.x =   x19_20; 
			p1.y = y3_20;
			Imgproc.line(rgba, p0, p1, mGridColor, 2);

			p0.x = x19_20; 
			p0.y = y17_20;
			p1.x = x19_20; 
			p1.y = y19_20; // bottom
			Imgproc.line(rgba, p0, p1, mGridColor, 2);

			// sensor action show
			if( angleFlag ) {
				// A positive X position moves the cursor left of centre and a positive Y moves it
				// down, both scaled by the half sizes.
				double centerX = midx-midx*(mSensorEventListener.getPosX()*mPositionCursorDispRate);

				double centerY = midy*mSensorEventListener.getPosY()*mPositionCursorDispRate+midy+calcMyPos;

				// Radius 20 dp: at density 2 and a view scale of 2, this is 20 * 0.5 * 2 = 20
				// frame pixels.
				int R = (int)(mPaperSquareCircleSize *scale *mDisplayDensity);

				Point center = new Point(centerX, centerY);

				Imgproc.circle(rgba, center, R, 
						mPositionCursorColor,
						1);
				p0.x = centerX;
				p0.y = centerY-R;
				p1.x = centerX;
				p1.y = centerY+R;

				Imgproc.line(rgba, p0, p1, mPositionCursorColor);
				p0.x = centerX-R;
				p0.y = centerY;
				p1.x = centerX+R;
				p1.y = centerY;
				Imgproc.line(rgba, p0, p1, mPositionCursorColor);
			}
		}
	}

	/**
	 * Joins up to four corners as edges 0-1, 1-2, 2-3 and 0-3, so with fewer points only the
	 * leading edges are drawn. Null or single-point input draws nothing.
	 */
	private void myDrawRect(Mat rgba, Point[] cornerPoints, boolean autoPicture) {
		if (cornerPoints != null && cornerPoints.length >= 1) {
			if (cornerPoints.length >= 2) {
				Scalar paperSquareColor = PAPER_SQUARE_COLOR[0];

				if (autoPicture) {
					paperSquareColor = PAPER_SQUARE_COLOR[1];
				}

				Imgproc.line(rgba,
						cornerPoints[0],
						cornerPoints[1],
						paperSquareColor,
						2);

				if (cornerPoints.length >= 3) {
					Imgproc.line(rgba,
							cornerPoints[1],
							cornerPoints[2],
							paperSquareColor,
							2);

					if (cornerPoints.length >= 4) {
						Imgproc.line(rgba,
								cornerPoints[0],
								cornerPoints[3],
								paperSquareColor,
								2);
						Imgproc.line(rgba,
								cornerPoints[2],
								cornerPoints[3],
								paperSquareColor,
								2);
					}
				}
			}
		}
	}

	// x 方向、y方向ともに AutoPictureRange 以内であるか？
	private boolean checkAutoPictureAngle() {
		boolean autoPicture =
			mSensorEventListener.isTerminalAngleInRange(AUTO_PICTURE_RANGE_VALUE);

		return autoPicture;
	}

	// 加速度による撮影タイミング 端末が動いてから規定時間経過したか
	private boolean checkAccelerrationTime() {
		boolean autoPicture = false;

		long lastOverTime = mSensorEventListener.getLastOverTime2();

		// A last-over time of 0 never allows capture; with 1000 and now 4200, 3200 >= 3000 allows
		// it.
		if (lastOverTime > 0) {
			if (System.currentTimeMillis() - lastOverTime >= mAutoPictureStillTime) {
				autoPicture = true;
			}
		}

		return autoPicture;
	}

	// 加速度が規定値を超えてから 0.5 秒以内は自動フォーカスしない
	private boolean autofousTime() {
		boolean autoFocusFlag = true;
		long lastOverTime = mSensorEventListener.getLastOverTime2();

		// A last-over time of 0 makes the difference huge, so focus is allowed.
		if (System.currentTimeMillis() - lastOverTime < 500) {
			autoFocusFlag = false;
		}

		return autoFocusFlag;
	}


	/**
	 * Called once per frame. In auto-photo mode it detects paper only inside the wider angle
	 * range, then captures when the tighter angle, a single rectangle and enough stillness all
	 * hold. Otherwise it autofocuses at most once every four seconds.
	 */
	private void sensorAndCamera() {
		long nowTime = System.currentTimeMillis();

		boolean isSquareValue = true;
		boolean autoPicture = false;

		if (mAutoPhotoMode) {
			// 自分の角度を検出。規定角度以外では画像処理を行わない。(誤検出防止)
			isSquareValue =
				mSensorEventListener.isTerminalAngleInRange(PAPER_DETECT_VALUE);

			if (isSquareValue) {
				autoPicture = checkAutoPictureAngle();
				// Draws any rectangles into the frame through its native address and returns how
				// many it found.
				int detectObjectNum = 
					RectangleDetector.detectAndDrawRectangle2(
						mRgba.getNativeObjAddr(),
						mTitleView.getBottom(),
						mFunctionBarView.getHeight(),
						autoPicture);

				// Auto capture needs exactly one rectangle, so frames with several candidates
				// never fire.
				if (autoPicture &&
					detectObjectNum == 1) {

					autoPicture = checkAccelerrationTime();

					if (autoPicture) {
						takePicture();
						// Returning here skips the autofocus step, so no focus request starts on
						// the capture path.
						return;
					}
				}

				if (detectObjectNum != 0) {
					mPAfTime = nowTime;
				}
			}
		}

		// 自動フォーカス
		// Runs in both modes; in auto photo mode a detected paper keeps restarting the timer above.
		// 4秒以内は自動フォーカスさせない.
		if ((nowTime - mPAfTime) > 4000) {
			// 0.5秒以上安定している場合だけオートフォーカス
			if (autofousTime()) {

				// Completion calls onAutoFocusCompleted, which moves the timer to the completion
				// time.
				mOpenCvCameraView.doAutofocus(this);

				mPAfTime = nowTime;
			}
		}
	}

	@Override
	public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
		mRgba = inputFrame.rgba();
		// 撮影中はプレビューの加工をしない
		if (mHasCamera && !mPictureTaking) {
			// The first INIT_SPAN frames after each resume are shown fully black.
			if(mInitCount<INIT_SPAN) {
				mInitCount++;
				mScreenSize.x = mRgba.width();
				mScreenSize.y = mRgba.height();
				// 最初の数フレームは全画面を黒く
				Imgproc.rectangle(mRgba, new Point(0,0), mScreenSize, COLOR_BLACK, -1);
			}
			
			// Runs before the guide is drawn, so the guide sits over any rectangle drawn during
			// detection.
			sensorAndCamera();

			if (mCameraPreviewControl.getGuideMode()) {
				boolean angleFlag =
						mSensorEventListener.isTerminalAngleInRange(PAPER_DETECT_VALUE);
					
				drawSensorPos(mRgba, angleFlag);
			}
		}

		return mRgba;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained here because onResume and onCameraFrame read it on every call.
		mCameraPreviewControl = CameraPreviewControl.getInstance(getActivity());
		mPictureTaking = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		if(mHasCamera) {
			enableAllButton();
			// Checked again on each resume, since the camera may be unusable even though one was
			// found in onCreateView.
			if (mOpenCvCameraView.checkBackCamera()) {
				mOpenCvCameraView.enableView();
				mSensorEventListener.start();
				// A zero timer lets autofocus run on the first suitable frame.
				mPAfTime = 0;
			} else {
				UiCommon.setButtonEnabled(mPhtographButton, false);
				UiCommon.setButtonEnabled(mSettingButton, false);
				SimpleMessageDialogFragment msgDialog =
					SimpleMessageDialogFragment.newInstance(
						R.string.back_camera_not_exists_message);

				msgDialog.show(getFragmentManager(), "error-dialog");
			}

			mPictureTaking = false;
		}

		// Resetting the count blanks the first frames again after every resume.
		mInitCount = 0;
		
		// Returning from ImagePreviewActivity after a capture clears the flag and turns the
		// buttons back on, even without a camera.
		if (mPreviewActivityStarted) {
			mPreviewActivityStarted = false;
			mPictureTaking = false;
			enableAllButton();
		}

		// Read again on each resume so a change made in the settings activity takes effect.
		mAutoPhotoMode = mCameraPreviewControl.getAutoPictureMode();
	}

	@Override
	public void onPause()
	{
		// Cancels focus before the view is disabled; the sensor also stops so its events end while
		// paused.
		if (mOpenCvCameraView != null) {
			mOpenCvCameraView.cancelAutofocus();
			mOpenCvCameraView.disableView();
		}

		mSensorEventListener.stop();

		super.onPause();
	}

	@Override
	public void onDestroy() {

		if (mOpenCvCameraView != null) {
			mOpenCvCameraView.cancelAutofocus();
			mOpenCvCameraView.disableView();
			// Detaching the listener stops frame callbacks into this fragment once it is
			// destroyed.
			mOpenCvCameraView.setCvCameraViewListener(null);
			mOpenCvCameraView = null;
		}

		super.onDestroy();
	}
	
	private void showErrorDialog() {
	    SimpleMessageDialogFragment msgDialog =
            SimpleMessageDialogFragment.newInstance(R.string.file_save_error_message);

        msgDialog.show(getFragmentManager(), "error-dialog");
	}

	/**
	 * Reachable from the photograph button and from auto capture in sensorAndCamera; the flag
	 * blocks a second capture until this one ends. Synchronized, as the two paths run on different
	 * threads and must not both pass the check.
	 */
	public synchronized void takePicture() {
	    // Check-and-set under the lock lets only the first of a button press and an auto capture
	    // proceed.
	    if (!mPictureTaking) {
    	    mPictureTaking = true;
    
    	    // Buttons change on the UI thread, since auto capture arrives from the frame callback.
    	    getActivity().runOnUiThread(new Runnable() {
    			@Override public void run() {
    				disableAllButton();
    			}
    		});
    
    		// The sensor stays off during capture; it restarts on failure or in the next onResume.
    		mSensorEventListener.stop();
    
    		File targetCacheFile = FileUtils.getNewTemporaryJpegFile(getActivity());
    		mOpenCvCameraView.takePicture(targetCacheFile.getPath(),
    			new OpenCvCameraView.MyPictureTakeCallback() {
    				@Override
    				public void onMyPictureTaken(boolean succeeded,
    					String targetFileName) {
    					// On success the flag stays set, so frames and buttons stay idle until
    					// onResume clears it.
    					if (succeeded && targetFileName != null) {
    						startPictureViewActivity(targetFileName);
    					} else {
    						// On failure everything is restored so the user can try again, then an
    						// error dialog is shown.
    						enableAllButton();
    						mSensorEventListener.start();
    						mPictureTaking = false;
    
    						showErrorDialog();
    					}
    				}
    			});
    	}
	}

	// 撮影できないときは撮影ボタンを有効にしない
	private void enableAllButton() {
		// Photograph and settings buttons are enabled only when a back camera exists; the other
		// two always are.
		if(CameraPreviewControl.hasBackCamera()) {
			UiCommon.setButtonEnabled(mPhtographButton, true);
			UiCommon.setButtonEnabled(mSettingButton, true);
		}
		
		UiCommon.setButtonEnabled(mPhotoSelectButton, true);
		UiCommon.setButtonEnabled(mInformationButton, true);
	}

	// 撮影直後 もう一度は出来ないようにとめる
	private void disableAllButton() {
		UiCommon.setButtonEnabled(mPhtographButton, false);
		UiCommon.setButtonEnabled(mSettingButton, false);
		UiCommon.setButtonEnabled(mPhotoSelectButton, false);
		UiCommon.setButtonEnabled(mInformationButton, false);
	}

	private void startPictureViewActivity(String targetFileName) {
		Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);

		// Wraps the saved temporary JPEG with the current time for the preview activity.
		CameraFile cameraFile = new CameraFile(new Date(), targetFileName);
		intent.putExtra("camera-file", cameraFile);

		startActivity(intent);
		// Set after startActivity so the next onResume knows to restore the flag and buttons.
		mPreviewActivityStarted = true;

	}

	@Override
	public void onAutoFocusCompleted(boolean success) {
		// Restarts the four-second autofocus wait from when focusing finished.
		mPAfTime = System.currentTimeMillis();
	}
}
