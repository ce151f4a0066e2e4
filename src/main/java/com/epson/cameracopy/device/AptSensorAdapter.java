/*
 * Tracks device tilt and sudden motion from two sensors. After setSensorManager and start,
 * onSensorChanged sends accelerometer events to updateAccValue and linear-acceleration events to
 * updateLinearAccelValue. updateAccValue stores the gravity components mapped to the current
 * display rotation and stamps mLastOverTime2 when the reading jumps. updateLinearAccelValue stamps
 * mLastOverTime when any axis exceeds the reference acceleration. Callers poll the two timestamps
 * and isTerminalAngleInRange, and setDisplayRotation and setReferenceAccelaration take effect from
 * the next event.
 */
package com.epson.cameracopy.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

/**
 * 傾き・加速度センサーの値を得るためのクラス.
 * 
 */
public class AptSensorAdapter implements SensorEventListener {
    /**
     * Previous accelerometer reading, used to measure the change between successive events; all
     * zero before the first event.
     */
    private float mPreD0, mPreD1, mPreD2;
    private long mLastOverTime;
    private long mLastOverTime2;
    private int mDisplayRotation;
    private double mReferenceAccelaration;
    private SensorManager mSensorManager;
    private final int mSensorDelay = SensorManager.SENSOR_DELAY_UI;  // 常に、この値しか使わない。
    private boolean mIsValidValue;
    private float mPosX;
    private float mPosY;
    /**
     * Squared threshold (0.4 × 0.4 = 0.16) for the change between two accelerometer readings, kept
     * squared so the comparison needs no square root.
     */
    private float m2BaseValue;
    
    public AptSensorAdapter() {
        m2BaseValue = (float) Math.pow( 0.4, 2);
    }
    
    /**
     * TYPE_LINEAR_ACCELERATION および TYPE_ACCELEROMETERのセンサーがあるか調べる.
     * @param sensorManager 判定に使うSensorManager
     * @return TYPE_LINEAR_ACCELERATION および TYPE_ACCELEROMETER の両方のSensorがあればtrue
     */
    public static boolean hasAptSensor(SensorManager sensorManager) {
        return sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null 
                && sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null;
    }

    /**
     * TYPE_LINEAR_ACCELERATION および TYPE_ACCELEROMETERのセンサーがあるか調べる.
     * @param context 判定に使うContext
     * @return TYPE_LINEAR_ACCELERATION および TYPE_ACCELEROMETER の両方のSensorがあればtrue
     */
    public static boolean hasAptSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return hasAptSensor(sensorManager);
    }
    
    /**
     * SensorManagerをセットする.
     * @param sensorManager
     */
    public void setSensorManager(SensorManager sensorManager) {
        mSensorManager = sensorManager;
    }

    /**
     * センサー値の取得を開始する.
     */
    public void start() {
        // Requires setSensorManager first; with assertions disabled a null manager fails with
        // NullPointerException on the next line.
        assert mSensorManager != null;
    
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            // A missing sensor is skipped without error, and hasAptSensor tells whether both will
            // report.
            mSensorManager.registerListener(this, sensor, mSensorDelay);
        }
        sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, mSensorDelay);
        }
        
        // Both timestamps restart at zero so readings from an earlier session do not count as
        // recent.
        mLastOverTime = 0;
        mLastOverTime2 = 0;
    }
    
    /**
     * センサー値の取得を停止する.
     */
    public void stop() {
        // Removes this listener from every sensor it was registered on; the last position and
        // timestamps are kept.
        mSensorManager.unregisterListener(this);
    }

    /**
     * 設定されたレンジ(角度)に応じた補正用の値を返す.
     * @param degrees レンジ(角度)
     * @return 補正に使う値
     */
    public static double getRangeCompValue(int degrees) {
        // The result is the square of standard gravity's component in the screen plane at the
        // given tilt, in the same units as mPosX² + mPosY² tested in isTerminalAngleInRange. For
        // 30 degrees the sine is 0.5, and 0.5 × 9.80665 = 4.903, which squared is about 24.04.
        double value = Math.sin(Math.PI * degrees / 180) * 9.80665f;
        return Math.pow(value, 2);
    }
    
    /**
     * 現在の表示方向を設定する.
     * @param rotation 向き Activity#getWindowManager#getDefaultDisplay#getRotationの結果
     */
    public void setDisplayRotation(int rotation) {
        mDisplayRotation = rotation;
    }
    
    /**
     * 比較に使う加速度値を決める.
     * @param acceleration　加速度(m/s2)
     */
    public void setReferenceAccelaration(double acceleration) {
        mReferenceAccelaration = acceleration;
        // Clearing the timestamp means the next linear-acceleration event sets it anew, either
        // because an axis exceeds the new reference or because it is zero.
        mLastOverTime = 0;
    }

    /**
     * 比較のための時間をクリアする.
     */
    public void resetTime() {
        mLastOverTime = 0;
    }

    /**
     * 終端角がレンジに収まっているかを判定する.
     * @param range レンジ
     * @return true:終端角がレンジに収まっている
     */
    public boolean isTerminalAngleInRange(double range) {
        boolean ret = false;
        // Stays false until the first accelerometer event has set mPosX and mPosY.
        if (mIsValidValue) {
            // Squared length of gravity in the screen plane: near zero when the device lies flat,
            // near 96 (9.8²) when upright. For example x = 3, y = 4 gives 25, which is outside a
            // 30-degree range of about 24.04.
            double value = mPosX * mPosX + mPosY * mPosY;
            if (range >= value) {
                ret = true;
            }
        }
        return ret;
    }
    
    public float getPosX() {
        return mPosX;
    }

    public float getPosY() {
        return mPosY;
    }

    
    /* SensorEventListener */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    /**
     * センサー値が設定された時の処理.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
            updateAccValue(event);
            break;
        case Sensor.TYPE_LINEAR_ACCELERATION:
            updateLinearAccelValue(event);
            break;
        }
        
    }

    private void updateLinearAccelValue(SensorEvent event) {
        for (int i = 0; i < 3; ++i) {
            float data = Math.abs(event.values[i]);
            // The first axis whose magnitude exceeds the reference records the current time, and
            // the remaining axes are not checked.
            if (data > mReferenceAccelaration) {
                mLastOverTime = System.currentTimeMillis();
                break;
            }
        }
        // Guarantees a nonzero timestamp after the first event even when no axis exceeded the
        // reference.
        if (mLastOverTime == 0) {
            mLastOverTime = System.currentTimeMillis();
        }
    }
    
    private void updateAccValue(SensorEvent event) {
        mIsValidValue = true;
        // Remaps device axes to screen axes. For ROTATION_90, screen X is minus device Y and
        // screen Y is device X, and any other rotation value leaves the previous position.
        switch (mDisplayRotation) {
        case Surface.ROTATION_0:
            mPosX = event.values[0];
            mPosY = event.values[1];
            break;
        case Surface.ROTATION_90:
            mPosX = -event.values[1];
            mPosY = event.values[0];
            break;
        case Surface.ROTATION_180:
            mPosX = -event.values[0];
            mPosY = -event.values[1];
            break;
        case Surface.ROTATION_270:
            mPosX = event.values[1];
            mPosY = -event.values[0];
            break;
        }
        
        float d0 = event.values[0];
        float d1 = event.values[1];
        float d2 = event.values[2];
        // Squared distance between this reading and the previous one. On the first event the
        // previous values are zero, so b is about |g|² ≈ 96 and the timestamp is set. A change of
        // 0.3 on X and 0.3 on Y gives 0.18 > 0.16, which also sets it.
        float b = (float) (Math.pow(mPreD0 - d0, 2) + Math.pow(mPreD1 - d1, 2) + 
                Math.pow(mPreD2 - d2, 2));
        mPreD0 = d0;
        mPreD1 = d1;
        mPreD2 = d2;
        if (b > m2BaseValue) {
            mLastOverTime2 = System.currentTimeMillis();
        }
    }

    /**
     * Wall-clock time of the last sudden accelerometer change; zero only between start and the
     * first accelerometer event.
     */
    public long getLastOverTime2() {
        return mLastOverTime2;
    }

    /**
     * Wall-clock time of the last linear-acceleration event that exceeded the reference, or of the
     * first event after a reset.
     */
    public long getLastAccelOverTime() {
        return mLastOverTime;
    }
}
