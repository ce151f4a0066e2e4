/*
 * Settings screen for the camera preview options: guide mode, auto picture, save directory and
 * picture resolution. The activity hosts one fragment that loads the current values from the
 * shared CameraPreviewControl and keeps edited copies in its own fields. The copies are written
 * back only when the finish button is pressed; the back button closes the screen without writing.
 * The resolution is picked in a dialog, and the activity forwards that choice to the fragment. The
 * save directory comes back from FolderSelectActivity through the fragment's onActivityResult.
 */
package com.epson.cameracopy.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.epson.cameracopy.device.CameraPreviewControl;
import com.epson.mobilephone.cameracopy.R;

import java.io.File;

public class CameraPreviewOptionActivity extends FragmentActivity implements PictureResolutionDialogFragment.OnItemSelectedListener {

	/**
	 * The hosted fragment, which receives the resolution the dialog reports; it stays null if no
	 * fragment is found in the container after recreation.
	 */
	PlaceholderFragment mFragment;
	/**
	 * Request code passed to startActivityForResult and matched again in the fragment's
	 * onActivityResult.
	 */
	private final static int CODE_DIRECTORY_SELECT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_preview_option);

		if (savedInstanceState == null) {
			mFragment = new PlaceholderFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, mFragment)
					.commit();
		} else {
			// After recreation the fragment manager has restored the fragment itself.
			mFragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
	}

	@Override
	public void onItemSelected(boolean selected, int resolutionMode, Point pictureSize) {
		// When nothing was selected, the fragment's pending mode and size stay unchanged.
		if (!selected) {
			return;
		}
		// mFragment is the fragment added in onCreate or, after recreation, the one restored
		// there.
		if(mFragment != null) {
			mFragment.changeSelectedCameraPictureResolution(resolutionMode, pictureSize);
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		/**
		 * Pending resolution edits: the size is null in auto mode and holds the control's stored
		 * size only in manual mode.
		 */
		private int mCameraPictureResolutionMode;
		private Point mCameraPictureSize;
		private TextView mPictureResolutionText;
		private CameraPreviewControl mCameraPreviewControl;
		ToggleButton mGuideToggleButton;
		ToggleButton mAutoPhotoToggleButton;
		String mSaveDirectoryName;
		private TextView mSaveDirectoryText;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_camera_preview_option, container, false);

			mCameraPreviewControl = CameraPreviewControl.getInstance(getActivity());

			mGuideToggleButton = (ToggleButton) rootView.findViewById(R.id.guideToggleButton);
			// Both toggles start from the values stored in the control.
			mGuideToggleButton.setChecked(mCameraPreviewControl.getGuideMode());
			// Turning guide mode on or off re-evaluates whether the auto picture toggle may be
			// used.
			mGuideToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					changeAutoPhotoToggleButtonStatus(b);
				}
			});

			mAutoPhotoToggleButton = (ToggleButton) rootView.findViewById(R.id.autoPictureToggleButton);
			mAutoPhotoToggleButton.setChecked(mCameraPreviewControl.getAutoPictureMode());

			// This runs after the auto picture toggle has been set from its stored value. A stored
			// true is therefore cleared when guide mode is off or the hardware is missing.
			changeAutoPhotoToggleButtonStatus(mGuideToggleButton.isChecked());

			LinearLayout directoryView = (LinearLayout) rootView.findViewById(R.id.save_directory_layout);
			directoryView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startSaveDirectoryActivity();
				}
			});
			mSaveDirectoryText = (TextView) rootView.findViewById(R.id.saveDirectoryText);
			String saveDir = mCameraPreviewControl.getSaveDirecotry();
			// Only the last path element is shown, so "/sdcard/Pictures/Scans" displays as
			// "Scans", while the full path is kept for saving.
			setSaveDirectoryText(saveDir);

			View pictureView = rootView.findViewById(R.id.picture_resolution_layout);
			pictureView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPictureResolutionDialog();
				}
			});
			mPictureResolutionText = (TextView) rootView.findViewById(R.id.pictureResolutionText);
			// The mode and size must be loaded before the text is built from them.
			setCameraPictureResolutionModeFromCameraPreviewControl();
			setPictureResolutionText();
			Button backButton = (Button) rootView.findViewById(R.id.cancel_button);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Leaves without writing anything, so all pending edits are discarded.
					getActivity().finish();
				}
			});
			Button finishButton = (Button) rootView.findViewById(R.id.finish_button);
			finishButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changeValueAndFinish();
				}
			});

			return rootView;
		}

		public void changeSelectedCameraPictureResolution(int resolutionMode, Point pictureSize) {
			mCameraPictureResolutionMode = resolutionMode;
			// Auto mode drops any size the dialog passed, so the text and the value saved later
			// ignore it.
			if(mCameraPictureResolutionMode == CameraPreviewControl.PICTURE_RESOLUTION_MODE_AUTO) {
				mCameraPictureSize = null;
			} else {
				mCameraPictureSize = pictureSize;
			}
			setPictureResolutionText();
		}

		private void setPictureResolutionText() {
			// Auto shows a fixed label, a size with both sides above zero is formatted, and
			// anything else shows empty text (for example, manual mode with a null or 0x0 size).
			if (mCameraPictureResolutionMode == CameraPreviewControl.PICTURE_RESOLUTION_MODE_AUTO) {
				mPictureResolutionText.setText(R.string.picture_size_auto);
			} else if (mCameraPictureSize != null && mCameraPictureSize.x > 0 && mCameraPictureSize.y > 0) {
				String sizeStr = CameraPreviewControl.getPictureSizeString(mCameraPictureSize.x, mCameraPictureSize.y);
				mPictureResolutionText.setText(sizeStr);
			} else {
				mPictureResolutionText.setText("");
			}
		}

		private void setCameraPictureResolutionModeFromCameraPreviewControl() {
			mCameraPictureResolutionMode = mCameraPreviewControl.getPictureResolutionMode();
			mCameraPictureSize = null;
			if (mCameraPictureResolutionMode == CameraPreviewControl.PICTURE_RESOLUTION_MODE_MANUAL) {
				mCameraPictureSize = mCameraPreviewControl.getPictureSize();
			}
		}

		final void openPictureResolutionDialog() {
			// The dialog starts from the pending values. The activity implements the dialog's
			// listener interface, and through it the choice reaches
			// changeSelectedCameraPictureResolution.
			DialogFragment dialog = PictureResolutionDialogFragment.newInstance(mCameraPictureResolutionMode, mCameraPictureSize);
			dialog.show(getActivity().getSupportFragmentManager(), "picture-resolution");
		}

		final void changeValueAndFinish() {
			mCameraPreviewControl.setGuideMode(mGuideToggleButton.isChecked());
			mCameraPreviewControl.setAutoPictureMode(mAutoPhotoToggleButton.isChecked());
			mCameraPreviewControl.setSaveDirecotry(mSaveDirectoryName);
			// A non-auto mode is stored only by passing the pending size to setPictureSize.
			if (mCameraPictureResolutionMode == CameraPreviewControl.PICTURE_RESOLUTION_MODE_AUTO) {
				mCameraPreviewControl.setPictureResolutionModeAuto();
			} else {
				mCameraPreviewControl.setPictureSize(mCameraPictureSize);
			}
			getActivity().finish();
		}

		final void changeAutoPhotoToggleButtonStatus(boolean isGuide) {
			boolean hasHardwere;
			// The toggle is enabled only when guide mode is on and the hardware check passes.
			// Otherwise it is unchecked and disabled, so finishing stores auto picture as false.
			hasHardwere = isGuide && mCameraPreviewControl.hasAutoPictureHardware(getActivity());
			if (hasHardwere) {
				mAutoPhotoToggleButton.setEnabled(true);
			} else {
				mAutoPhotoToggleButton.setChecked(false);
				mAutoPhotoToggleButton.setEnabled(false);
			}
		}

		private void setSaveDirectoryText(String dir) {
			mSaveDirectoryName = dir;
			File file = new File(mSaveDirectoryName);
			mSaveDirectoryText.setText(file.getName());
		}

		public void startSaveDirectoryActivity() {
			Activity activity = this.getActivity();

			Intent intent = new Intent(activity, FolderSelectActivity.class);
			// The activity is started from the fragment, so its result comes back to this
			// fragment's onActivityResult.
			this.startActivityForResult(intent, CODE_DIRECTORY_SELECT);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			switch (requestCode) {
				case CODE_DIRECTORY_SELECT:
					// The directory changes only on RESULT_OK with a non-null "SELECT_Folder"
					// extra. Result code 1 shows an error dialog, and any other code, such as a
					// cancel, leaves the directory as it was.
					if (resultCode == Activity.RESULT_OK && data != null) { // 正常に選択完了
						String resString = data.getStringExtra("SELECT_Folder");
						if (resString != null) {
							setSaveDirectoryText(resString);
						}
					} else if (resultCode == 1) { // ディレクトリでエラー
						SimpleMessageDialogFragment dialog = SimpleMessageDialogFragment.newInstance(R.string.file_save_error_message);
						dialog.show(getFragmentManager(), "error-dialog");
					}
					break;
			}
		}
	}
}
