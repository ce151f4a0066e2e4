/*
 * Stores camera preview settings in one private SharedPreferences file: the guide and auto-picture
 * switches, the save folder, the chosen picture size, the resolution mode and the list of sizes
 * the camera supports. A single instance is shared through getInstance and holds the application
 * context. Each getter reads the stored value or a fixed default, and each setter writes with a
 * synchronous commit. Setting a picture size also switches the mode to manual, while
 * setPictureResolutionModeAuto switches back without erasing the size. Static helpers check for a
 * back camera and sensors and format a size for display.
 */
package com.epson.cameracopy.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * カメラプレビュー画面に設定された値を保存・取得するクラス.
 */
public class CameraPreviewControl {
    /**
     * Values stored under KEY_PICTURE_RESOLUTION_MODE; AUTO is also returned when nothing is
     * stored.
     */
    public static final int PICTURE_RESOLUTION_MODE_AUTO = 0;
    public static final int PICTURE_RESOLUTION_MODE_MANUAL = 1;
    
    private static final String PREFS_NAME = "camera_preview_option";
    private static final String KEY_GUIDE_MODE = "guide_mode";
    private static final String KEY_AUTO_PICTURE_MODE = "auto_picture_mode";
    private static final String KEY_SAVE_DIRECTORY = "save_directory";
    private static final String KEY_PICTURE_WIDTH = "picture_size_width";
    private static final String KEY_PICTURE_HEIGHT = "picture_size_height";
    private static final String KEY_PICTURE_SIZE_LIST = "picture_size_list";
    private static final String KEY_PICTURE_RESOLUTION_MODE = "picture_resolution_mode";
    @SuppressLint("SdCardPath")
    private static String DEFAULT_SAVE_DIRECTORY = "/EpsonCameraCapture";
    private final Context mContext;
    private static CameraPreviewControl sCameraPreviewControl;
    
    /**
     * The context of the first call fixes the application context for the life of the process, and
     * later arguments are ignored.
     */
    public static CameraPreviewControl getInstance(Context context) {
        if (sCameraPreviewControl == null) {
            sCameraPreviewControl = new CameraPreviewControl(context);
        }
        return sCameraPreviewControl;
    }

    private CameraPreviewControl(Context context) {
        // Keeps the application context, so the static instance does not keep an Activity alive.
        mContext = context.getApplicationContext();
    }
    
    /**
     * 背面カメラが存在するか判断する.
     * @return true - 背面カメラが存在する
     */
    public static boolean hasBackCamera() {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        boolean ret = false;
        // Uses the legacy Camera API and stops at the first camera facing back; with no cameras
        // the result is false.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                ret = true;
                break;
            }
        }
        return ret;
    }
    
    /**
     * AutoPictureに必要なハードウェア機能があるか確認する
     */
    public boolean hasAutoPictureHardware(Context context) {
        // Needs a back camera plus both the accelerometer and the linear acceleration sensor.
        return hasBackCamera() && AptSensorAdapter.hasAptSensor(context);
    }
    
    /**
     * ガイドのON/OFFを取得する.
     * @return boolean ガイド表示をONにしていればtrue
     */
    public boolean getGuideMode() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Guide defaults to on when never set.
        boolean ret = preferences.getBoolean(KEY_GUIDE_MODE, true);
        return ret;
    }
    
    /**
     * ガイドのON/OFFをセットする.
     * @param enabled - ガイドをONにするとtrue
     */
    public void setGuideMode(boolean enabled) {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(KEY_GUIDE_MODE, enabled).commit();
    }
    
    /**
     * AutoPictureモードか取得する.
     * @return true - AutoPictureモードがONの場合
     */
    public boolean getAutoPictureMode() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Auto picture defaults to off when never set.
        boolean ret = preferences.getBoolean(KEY_AUTO_PICTURE_MODE, false);
        return ret;
    }
    
    /**
     * AutoPictureモードをセットする.
     * @param autoPictureMode
     */
    public void setAutoPictureMode(Boolean autoPictureMode) {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The Boolean is unboxed, so passing null throws NullPointerException.
        editor.putBoolean(KEY_AUTO_PICTURE_MODE, autoPictureMode).commit();
    }
    
    /**
     * 画像取り込み先を取得する.
     * @return フォルダ名
     */
    public String getSaveDirecotry() {
        // The default is a fixed folder under the external storage root, returned until a folder
        // is saved.
        String initFolderName = Environment.getExternalStorageDirectory().getAbsolutePath() + DEFAULT_SAVE_DIRECTORY;
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String ret = preferences.getString(KEY_SAVE_DIRECTORY, initFolderName);
        return ret;
    }
    
    /**
     * 画像取り込み先をセットする.
     * @param folder 取得先
     */
    public void setSaveDirecotry(String folder) {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString(KEY_SAVE_DIRECTORY, folder).commit();
    }
    
    /**
     * 保存する画像のサイズを設定する.
     * @param size Size
     */
    public void setPictureSize(Camera.Size size) {
        if (size != null) {
            // Converts to Point and delegates, so this path also switches to manual mode; null is
            // ignored.
            setPictureSize(new Point(size.width, size.height));
        }
    }
 
    /**
     * 保存する画像のサイズを設定する.
     * @param size Size
     */
    public void setPictureSize(Point size) {
        if (size != null) {
            SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(KEY_PICTURE_WIDTH, size.x);
            editor.putInt(KEY_PICTURE_HEIGHT, size.y);
            editor.commit();
            // Any explicit size switches the mode to manual.
            setPictureResolutionMode(PICTURE_RESOLUTION_MODE_MANUAL);
        }
    }
    
    /**
     * 保存する画像サイズを取得する.
     * @return Size
     */
    public Point getPictureSize() {
        Point size = new Point();
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A width and height of -1 mean no size has been chosen yet.
        size.x = preferences.getInt(KEY_PICTURE_WIDTH, -1);
        size.y = preferences.getInt(KEY_PICTURE_HEIGHT, -1);
        return size;
    }

    /**
     * 画像サイズに関するモードを取得する.
     * @return ハードウェア推奨解像度を使う場合はPICTURE_RESOLUTION_MODE_AUTO、ユーザー指定の場合はPICTURE_RESOLUTION_MODE_MANUAL
     */
    public int getPictureResolutionMode() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int ret = preferences.getInt(KEY_PICTURE_RESOLUTION_MODE, PICTURE_RESOLUTION_MODE_AUTO);
        return ret;
    }
    
    /**
     * 画像サイズのモードを設定する.
     * @param mode ハードウェア推奨解像度を使う場合はPICTURE_RESOLUTION_MODE_AUTO、ユーザー指定の場合はPICTURE_RESOLUTION_MODE_MANUAL
     */
    private void setPictureResolutionMode(int mode) {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().putInt(KEY_PICTURE_RESOLUTION_MODE, mode).commit();
    }

    /**
     * ハードウェア推奨解像度を使う場合に呼び出す.
     */
    public void setPictureResolutionModeAuto() {
        // Only the mode changes; the stored width and height remain, and getPictureSize still
        // returns them.
        setPictureResolutionMode(PICTURE_RESOLUTION_MODE_AUTO);
    }
 
    /**
     * カメラで推奨されている解像度リストを保持する.
     * @param sizeList cameraparameter.getSupportedPictureSizes
     */
    public void setCameraPictureSizes(List<Camera.Size> sizeList) {
        if (sizeList != null) {
            // Encodes the list as width,height pairs joined by colons, so 1920x1080 and 640x480
            // become "1920,1080:640,480". An empty list stores an empty string, and null leaves
            // the stored list unchanged.
            StringBuilder sb = new StringBuilder();
            for (Camera.Size size : sizeList) {
                if (sb.length() > 0) {
                    sb.append(":");
                }
                sb.append(java.lang.Integer.toString(size.width));
                sb.append(",");
                sb.append(java.lang.Integer.toString(size.height));
            }
            SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(KEY_PICTURE_SIZE_LIST, sb.toString()).commit();
        }
    }
 
    /**
     * 保持したカメラの推奨解像度リストを取得する.
     * @return List<Point>
     */
    public List<Point> getCameraPictureSizes() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With nothing stored, splitting "" gives one empty part, which fails the two-field test,
        // so the result is an empty list.
        String[] sizesStrings = preferences.getString(KEY_PICTURE_SIZE_LIST, "").split(":");
        List<Point> sizeList = new ArrayList<Point>();
        for (String szs : sizesStrings ) {
            String[] wh = szs.split(",");
            if (wh.length >= 2) {
                // A part that is not a number makes parseInt throw NumberFormatException out of
                // this method.
                int width = java.lang.Integer.parseInt(wh[0]);
                int height = java.lang.Integer.parseInt(wh[1]);
                // Pairs with a zero or negative side are dropped.
                if (width > 0 && height > 0) {
                    Point size = new Point(width, height);
                    sizeList.add(size);
                }
            }
        }
        return sizeList;
    }
 
    /**
     * 幅と高さから解像度の文字列を生成する.
     * @param width 幅
     * @param height 高さ
     * @return 文字列
     */
    public static String getPictureSizeString(int width, int height) {
        // Megapixels with one decimal, padded to width four: 4000x3000 gives "12.0M 4000x3000" and
        // 640x480 gives " 0.3M 640x480".
        String str = String.format(Locale.US, "%4.1fM %dx%d", height * width / 1_000_000.0, width, height);
        return str;
    }
}
