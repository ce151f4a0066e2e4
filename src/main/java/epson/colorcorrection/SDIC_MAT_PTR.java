/*
 * Keeps one OpenCV Mat in a mutable holder, so a called method can create or replace the image it
 * hands back. It also rotates that Mat in place and releases it.
 */
package epson.colorcorrection;

import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * OpenCVのMat型をクラスとして管理できるようにし、JAVAポインターに置き換えたクラス。
 * 
 */
public class SDIC_MAT_PTR {
	/**
	 * 保持するMat
	 */
	private Mat		mMat				= null;

	SDIC_MAT_PTR() {
		mMat = new Mat();
	}

	SDIC_MAT_PTR(Mat mat) {
		setMat(mat);
	}

	public Mat getMat() {
		return mMat;
	}

	public void setMat(Mat mat) {
		mMat = mat;
	}
	
    /**
     * 画像回転
     * 00 01 02      06 03 00
     * 03 04 05  ->  07 04 01
     * 06 07 08      08 05 02
     *
     * @param degree 回転角度（90, 180, 270）
     */
    public void rotateMat(float degree){
    	// After releaseMat the field is null, so rotating does nothing.
    	if( mMat == null ){
    		return;
    	}
        // The angle must match exactly; any angle other than 90, 180 or 270 leaves the Mat
        // unchanged.
        if (degree == 90) {
            Core.transpose(mMat, mMat);
            Core.flip(mMat, mMat, 1);
        } else if (degree == 180) {
            Core.flip(mMat, mMat, -1);
        } else if (degree == 270) {
            Core.transpose(mMat, mMat);
            Core.flip(mMat, mMat, 0);
        }
    }


	public void releaseMat() {
		if( mMat != null ){
			mMat.release();
			mMat = null;
		}
	}
}
