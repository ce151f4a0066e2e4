/*
 * Shows one image with buttons to save it, print it, adjust it in a crop screen, or go back to the
 * camera preview. The activity checks the launch intent and hands either a file name or a
 * CameraFile to an inner fragment. The fragment wraps that input in an ImagePreviewFile, which
 * then supplies every path used for display, saving, printing and cropping. The wrapper and the
 * print-preview message flag live in the saved-state bundle, so they survive recreation. The
 * bitmap is dropped on stop and reloaded on start, and a crop result replaces the wrapper and
 * opens print preview at once.
 */
package com.epson.cameracopy.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.epson.cameracopy.alt.ImageUtil;
import com.epson.cameracopy.alt.UiCommon;
import com.epson.cameracopy.device.CameraFile;
import com.epson.cameracopy.device.CameraPreviewControl;
import com.epson.mobilephone.cameracopy.R;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class ImagePreviewActivity extends FragmentActivity {

    /**
     * ファイル名を指定して起動する
     */
    public final static String PARAM_PICTURE_FILENAME = "file_name";
    /**
     * Intent key for a serialized CameraFile; a launch must carry this or PARAM_PICTURE_FILENAME,
     * and the activity finishes when both keys are present.
     */
    public final static String PARAM_CAMERA_FILE = "camera-file";
    /** 印刷プレビュー画面に遷移した際にDisplaySizeの設定を誘導するポップアップが必要か */
    public final static String PARAM_SHOW_SIZE_SET_MESSAGE_ON_PRINT_PREVIEW = "pram-sizeset-message-printpreview";

    /**
     * Set only on a fresh start; after recreation the fragment manager restores the fragment
     * itself, so this field stays null then.
     */
    private PlaceholderFragment mFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_view);

        // A restored instance skips all of this, because adding the fragment again would put a
        // second copy in the container.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // intent がnullの場合異常とする
            if (intent == null) {
                finish();
            } else {
                String fileName = intent.getStringExtra(PARAM_PICTURE_FILENAME);
                CameraFile cameraFile = (CameraFile) intent.getSerializableExtra(PARAM_CAMERA_FILE);
                // Neither extra gives anything to show, so the activity closes.
                if (fileName == null && cameraFile == null) {
                    finish();
                } else {
                    Bundle bundle = intent.getExtras();
                    // Both keys present counts as an invalid launch, even when one of the values
                    // is null.
                    if (bundle.containsKey(PARAM_PICTURE_FILENAME) && bundle.containsKey(PARAM_CAMERA_FILE)) {
                        finish();
                    } else {
                        if (cameraFile != null) {
                            // Only a CameraFile is checked for existence here; a plain file name
                            // goes on to the fragment unchecked.
                            String validFileName = cameraFile.getValidFileName();
                            File file = new File(validFileName);
                            if (!file.exists()) {
                                // ファイルが存在しない場合は画面を表示しない
                                finish();
                                return;
                            }
                        }
                        // PlaceholderFragment.getInstanceでBundleにFileNameをセットする
                        mFragment = PlaceholderFragment.getInstance(fileName, cameraFile);
                        // The fragment fills R.id.container of activity_picture_view.
                        getSupportFragmentManager().beginTransaction().add(R.id.container, mFragment).commit();
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * This fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        private static final String KEY_PREVIEW_FILE = "preview-file";
        private static final String KEY_SHOW_SIZE_SET_MESSAGE = "show-sizeset-message";
        /**
         * Keys for the fragment's own argument bundle; their values match the activity's intent
         * keys but are separate constants.
         */
        private static final String PARAM_FILE_NAME = "file_name";
        private static final String PARAM_CAMERA_FILE = "camera-file";

        private ScannedPageImageView mImageView;
        /**
         * Replaced with a CameraFileAdapter after a crop, and kept through the saved-state bundle.
         */
        ImagePreviewFile mImagePreviewFile;
        /**
         * True only for a plain-file-name launch; cleared for camera files and after a successful
         * crop.
         */
        private boolean mShowSetDisplaySizeMessageOnPrintPreview;
        private Button mSaveButton;


        public PlaceholderFragment() {
        }

        /**
         * Both values go into the arguments; onCreate uses the camera file whenever it is non-null
         * and ignores the name in that case.
         */
        public static PlaceholderFragment getInstance(String filename, CameraFile cameraFile) {
            // filename 又は cameraFileは必須
            assert (filename != null);

            PlaceholderFragment instance = new PlaceholderFragment();
            Bundle arguments = new Bundle();
            arguments.putCharSequence(PARAM_FILE_NAME, filename);
            arguments.putSerializable(PARAM_CAMERA_FILE, cameraFile);
            instance.setArguments(arguments);
            return instance;
        }

        private void setPreview(ScannedPageImageView view, String filename) {
            Resources resources = getResources();
            // The bitmap is loaded within a 1200 by 1200 bound through ImageUtil.loadBitmap, then
            // passed to the view.
            Bitmap bitmap = ImageUtil.loadBitmap(filename, 1200, 1200, true, true);
            // 関数内でNullチェック
            view.SetImageBitmap(bitmap, resources);

            // 元画像の回転角度通りにViewを回転させる。
            try {
                // The EXIF tag is read on its own, so an unreadable header leaves the bitmap shown
                // but unrotated. For example, ORIENTATION_ROTATE_180 turns the view by 180
                // degrees.
                ExifInterface exif = new ExifInterface(filename);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        view.SetRotate(90.0F);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        view.SetRotate(180.0F);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        view.SetRotate(270.0F);
                        break;
                    // Normal, flipped, transposed and missing orientations all set the rotation to
                    // 0.
                    default:
                        view.SetRotate(0F);
                        break;
                }

            } catch (IOException e) {
                // ファイルを開くのに失敗したら、回転させない
            }
        }

        public void setPreview() {
            // A null print file name leaves the view as it was.
            String filename = mImagePreviewFile.getPrintFileName();
            if (filename != null) {
                setPreview(mImageView, filename);
            }
        }

        /**
         * プレビュー画像の復旧を行う。
         * Viewで表示されていた画像のBitmapがnull(SetImageBitmap(null,res)としたものも含む)の場合、
         * 復旧を行う。
         */
        public void restorePreview() {
            // mImageView is null until onCreateView runs, so a call before that does nothing.
            if (mImageView != null && mImageView.getBitmap() == null) {
                // Bitmap==nullということは、一旦しまわれたのでそれを再度表示する
                setPreview();
            }
        }

        /**
         * プレビュー用Bitmapの破棄を行う。
         * このメソッドが呼ばれた後は、onStart()で復旧される
         */
        public void releasePreviewBitmap() {
            // Called from onStop, and from onPause when finishing; onStart reloads the image
            // through restorePreview.
            if (mImageView != null) {
                // SetImageBitmapで明示的にnull指定する
                mImageView.SetImageBitmap(null, null);
            }
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // On recreation, the wrapper and flag come from onSaveInstanceState rather than from
            // the arguments.
            if (savedInstanceState != null) {
                // 復帰時,データを取得
                mImagePreviewFile = (ImagePreviewFile) savedInstanceState.getSerializable(KEY_PREVIEW_FILE);
                mShowSetDisplaySizeMessageOnPrintPreview = savedInstanceState.getBoolean(KEY_SHOW_SIZE_SET_MESSAGE);
            } else {
                // 初回起動時のみ、ここに入る
                Bundle arguments = getArguments();
                CameraFile cameraFile = (CameraFile) arguments.getSerializable(PARAM_CAMERA_FILE);
                if (cameraFile != null) {
                    // A camera image gets no display-size message on print preview.
                    mShowSetDisplaySizeMessageOnPrintPreview = false;
                    mImagePreviewFile = new CameraFileAdapter(cameraFile);
                } else {
                    String sourceFileName = (String) arguments.getCharSequence(PARAM_FILE_NAME);
                    if (sourceFileName != null) {
                        mShowSetDisplaySizeMessageOnPrintPreview = true;
                        ImageFolderFile imageFolderFile = new ImageFolderFile(sourceFileName);
                        // deleteTemporaryFile runs on the new ImageFolderFile before it is kept as
                        // the current wrapper.
                        imageFolderFile.deleteTemporaryFile();
                        mImagePreviewFile = imageFolderFile;
                    } // if sourceFileName != null
                } // if cameraFile
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_image_preview_view, container, false);

            mImageView = (ScannedPageImageView) rootView.findViewById(R.id.preview_view);
            // This needs mImagePreviewFile, which onCreate has already set, and it must run before
            // onStart calls restorePreview.
            setPreview(); // プレビュー画像のセット

            // 保存ボタンの設定
            mSaveButton = (Button) rootView.findViewById(R.id.save_button);
            mSaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveImage();
                }
            });
            // Save is enabled only when the wrapper reports that a save button is needed.
            UiCommon.setButtonEnabled(mSaveButton, mImagePreviewFile.needSaveButton());

            // 戻るボタンの設定
            Button backButton = (Button) rootView.findViewById(R.id.back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backCameraPreviewActivity();
                }
            });

            // 印刷ボタンの設定
            Button printButton = (Button) rootView.findViewById(R.id.print_button);
            printButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPrintPreviewActivity();
                }
            });

            // 調整ボタンの設定
            Button imageCollectButton = (Button) rootView.findViewById(R.id.retouch_button);
            imageCollectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startImageCollectActivity();
                }
            });

            return rootView;
        }

        public void backCameraPreviewActivity() {
            Intent intent = new Intent(getActivity(), CameraPreviewActivity.class);
            // CLEAR_TOP brings back an existing camera preview in the task and finishes the
            // activities above it, including this one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        @Override
        public void onStart() {
            super.onStart();
            // プレビューが空なら、作り直す
            restorePreview();
        }

        @Override
        public void onPause() {
            // Temporary files are deleted only when the activity is really finishing. On a
            // configuration change they are kept, because the restored wrapper still refers to
            // them.
            if (getActivity().isFinishing()) {
                // 終了時はBitmapを破棄
                releasePreviewBitmap();
                // 編集中の画像が残らないように画像調整ファイルを消しておく
                mImagePreviewFile.deleteTemporaryFile();
            }
            super.onPause();
        }

        /**
         * Paired with onStart, so the bitmap is held only while the fragment is started.
         */
        @Override
        public void onStop() {
            // 停止時はBitmapを破棄
            releasePreviewBitmap();
            super.onStop();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // 回転時、データを保存
            outState.putSerializable(KEY_PREVIEW_FILE, (Serializable) mImagePreviewFile);
            // The flag is saved next to the wrapper, so a restored screen still shows or skips the
            // size message the same way.
            outState.putBoolean(KEY_SHOW_SIZE_SET_MESSAGE, mShowSetDisplaySizeMessageOnPrintPreview);
        }


        /**
         * 保存ボタンを押下した場合、画像を保存する
         */
        public void saveImage() {
            // ボタンの2度押し防止
            UiCommon.setButtonEnabled(mSaveButton, false);

            CameraPreviewControl instance = CameraPreviewControl.getInstance(getActivity());
            String saveDirectory = instance.getSaveDirecotry();
            // The wrapper writes its image into the directory configured in CameraPreviewControl.
            // On failure, the save button is enabled again and an error dialog is shown.
            final boolean result = mImagePreviewFile.doSave(saveDirectory);
            if (!result) {
                UiCommon.setButtonEnabled(mSaveButton, true);
                //  エラー通知ダイアログ表示
                DialogFragment newFragment = SimpleMessageDialogFragment.newInstance(R.string.file_save_error_message);
                newFragment.show(getFragmentManager(), "error-dialog");
            } else {
                // After a successful save, the print file name is taken as the saved file. It is
                // added to the gallery, and its parent folder name appears in the dialog.
                File saveFile = new File(mImagePreviewFile.getPrintFileName());
                ImageUtil.galleryAddPic(getActivity(), saveFile);
                File rootDir = saveFile.getParentFile();
                DialogFragment newFragment = FileSaveDialogFragment.newInstance(FileSaveDialogFragment.TYPE_OK, rootDir.getName());
                newFragment.show(getFragmentManager(), "ok-dialog");
            }
        }


        /**
         * 90度回転
         */
        public void rotate90() {
            // Rotates only the view; the file on disk is not changed.
            mImageView.SetRotateR90();//Viewの回転
        }


        public void startPrintPreviewActivity() {
            String printFileName = mImagePreviewFile.getPrintFileName();
            if (printFileName == null) {
                assert false : "print filename error";
            } else {
                Intent intent = new Intent(getActivity(), PrintPreviewActivity.class);
                // PrintPreviewActivity receives a one-item list under the "imageList" key.
                ArrayList<String> imageList = new ArrayList<>(1);
                imageList.add(printFileName);
                intent.putExtra("imageList", imageList);
                if (mShowSetDisplaySizeMessageOnPrintPreview) {
                    // The extra is added only when the flag is true, so its absence means no
                    // message.
                    intent.putExtra("display-sizeset-message", true);
                }
                startActivity(intent);
            }
        }

        /**
         * The request code that lets onActivityResult tell the crop result apart from other
         * results.
         */
        private final static int REQEST_CODE_IMAGE_CROP = 1;

        public void startImageCollectActivity() {
            // The crop screen gets the wrapper's processing file name, which needs the activity to
            // build it, not the print file name.
            String filename = mImagePreviewFile.getImageProcFileName(getActivity());
            if (filename == null) {
                assert false : "print filename error";
            } else {
                final Intent intent = new Intent(getActivity(), CropImageActivity.class);
                intent.putExtra("image_file_name", filename);
                startActivityForResult(intent, REQEST_CODE_IMAGE_CROP);
            }
        }

        public void onActivityResult(int requestCode, int resultCode, final Intent data) {
            switch (requestCode) {
                case REQEST_CODE_IMAGE_CROP:
                    if (resultCode == Activity.RESULT_OK) {
                        // A cancelled crop, or a missing "corrected_file_name", leaves the current
                        // wrapper untouched.
                        String fileName = data.getStringExtra("corrected_file_name");
                        if (fileName != null) {
                            // 前回生成したファイルを削除し
                            mImagePreviewFile.deleteTemporaryFile();

                            // 新しく生成したファイルを合わせキャッシュする
                            CameraFile cameraFile = new CameraFile(new Date(), fileName);
                            mImagePreviewFile = new CameraFileAdapter(cameraFile);
                            setPreview();

                            UiCommon.setButtonEnabled(mSaveButton, mImagePreviewFile.needSaveButton());
                            // 画像処理を経て作成された画像をもとに印刷するのでサイズ設定Message表示は不要
                            mShowSetDisplaySizeMessageOnPrintPreview = false;
                            // Print preview opens straight away with the corrected image, and
                            // without the size message.
                            startPrintPreviewActivity();
                        }
                    }
                    break;
            }
        }

    }

    @Override
    public void onBackPressed() {
        // The back key uses up-navigation instead of simply finishing the activity.
        backCameraPreviewActivity();
    }


    public void backCameraPreviewActivity() {
        // navigateUpFromSameTask goes to the parent activity declared in the manifest, within the
        // same task.
        NavUtils.navigateUpFromSameTask(this);
    }

    @SuppressLint("ValidFragment")
    public static class FileSaveDialogFragment extends DialogFragment {
        /**
         * The only dialog type defined; saveImage passes it for a successful save.
         */
        final static int TYPE_OK = 1;

        private final static String PARAM_TYPE = "type";
        private final static String PARAM_FILENAME = "filename";

        private String mFileName;

        static FileSaveDialogFragment newInstance(int type, String filename) {
            FileSaveDialogFragment diag = new FileSaveDialogFragment();

            Bundle args = new Bundle();
            args.putInt(PARAM_TYPE, type);
            args.putString(PARAM_FILENAME, filename);
            diag.setArguments(args);
            return diag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            args.getInt(PARAM_TYPE);
            mFileName = args.getString(PARAM_FILENAME);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);
            String message = null;
            // The saved folder's name, passed in through the arguments, is inserted into the save
            // message string.
            message = getResources().getString(R.string.image_save_message, mFileName);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        // OK does nothing extra; the dialog closes when the button is pressed.
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
            return builder.create();
        }
    }
}
