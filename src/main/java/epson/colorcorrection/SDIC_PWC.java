/*
 * Whitens a paper image's background and evens out its brightness, working in horizontal bands
 * whose height comes from free Java heap. For each band, a high-pass image is the sharpened band
 * colour-dodged by a lightly blurred copy. A low-pass image is the band colour-dodged by a heavily
 * blurred copy. The two are multiplied byte by byte into the matching band of a full-size output.
 * Helpers return 0 or a negative error code, and intermediate Mats travel in SDIC_MAT_PTR holders
 * that are released once used.
 */
package epson.colorcorrection;

import android.util.Log;


import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 
 * <pre>
 * 用紙の白地補正を行うクラス
 * <ol>
 * <li>用紙の白地がグレーっぽくなってしまい、白としての再現ができないものを補正する
 * <li>白地(色)の補正に加えて輝度(明るさ)を均一化する補正も合わせて行う
 * </ol>
 * 
 */
public class SDIC_PWC extends SDIC_Exception implements SDIC_CommonDefine {

	static {
		// Loads the OpenCV native library when the class is first initialized, before any Mat or
		// Imgproc call here runs.
		System.loadLibrary("opencv_java");
	}

	/**
	 * 色補正+輝度ムラ補正
	 * 
	 * @param in_OriginalImage 入力画像
	 * @param out_ImagePtr 輝度補正後の画像
	 * @return int エラーコード
	 */
	public static int PaperWhiteCorrection(Mat in_OriginalImage, SDIC_MAT_PTR out_ImagePtr) {
        return PaperWhiteCorrectionJAVA(in_OriginalImage, out_ImagePtr);
    }


	/**
	 * 色補正+輝度ムラ補正（JAVA側で作成版）
     * JAVA側でROIを使って画像を分割し、分割単位で処理する
	 * @param in_OriginalImage 入力画像
	 * @param out_ImagePtr 輝度補正後の画像
	 * @return int エラーコード
	 */
	public static int PaperWhiteCorrectionJAVA(Mat in_OriginalImage, SDIC_MAT_PTR out_ImagePtr) {

        int err = 0;
        final int w = in_OriginalImage.cols();
        final int h = in_OriginalImage.rows();
        final int     channels = in_OriginalImage.channels();
        final int     type     = in_OriginalImage.type();
        // Each band writes through a submat view of this Mat, and out_ImagePtr receives it only if
        // every band succeeds.
        Mat  out_Image = new Mat(h, w, type);

        // JAVAのヒープサイズの状態
	    Runtime runtime = Runtime.getRuntime();
        final float mb = 1024 * 1024;
        float max   = runtime.maxMemory() / mb;
        float total = runtime.totalMemory() / mb;
        float free  = runtime.freeMemory() / mb;
        float used  = total - free;

        // 空きヒープの1/6を本処理の使用量とする 最低2MBは領域確保する
        float use = (total - used) / 2 / 3;
        if( use > 2 ){
        } else{
            use = 2;
        }

        // Rows per band are the byte budget over one row's bytes at one byte per channel: 10 MB
        // with w 2000 and 3 channels gives 10485760 / 6000 = 1747, capped at the image height.
        int div =  (int)(use * mb / (w * channels));
        if( div >= in_OriginalImage.rows() ){
            div = in_OriginalImage.rows();
        }

        // ROI サイズ
        Rect rectRoi = new Rect(0, 0, w, div);
        int  divtotal = (int)  Math.ceil((double)h / div);
        int count = 0;
        LogMemory(String.format("PWC S - [%d] w:%d h:%d c:%d m:%.2fMB use:%.2fMB"
                                , divtotal, w, h, channels, (w*h*channels)/mb, use));
        for(int remaining = h; remaining>0; remaining -= div, rectRoi.y += div, count++){

            // The last band shrinks to the rows left, so a 4000-row image gets bands of 1747, 1747
            // and 506.
            div = (remaining < div) ? remaining : div;
            rectRoi.height = div;

            // The submats share memory with their parents, so each band's result lands directly in
            // out_Image; releasing the views drops only their headers.
            Mat roi_OriginalImage = in_OriginalImage.submat(rectRoi);
            Mat roi_outImage    = out_Image.submat(rectRoi);

            err = PaperWhiteCorrection_ROI(roi_OriginalImage, roi_outImage);

            roi_OriginalImage.release();
            roi_outImage.release();
            LogMemory(String.format("PWC R - [%d/%d] %d", count+1, divtotal, rectRoi.height ));

            // Stops at the first failing band; out_ImagePtr is then left untouched and out_Image
            // is released.
            if (err != 0) {
                break;
            }
        }
        if(err == 0){
            out_ImagePtr.setMat(out_Image);
        }else{
            out_Image.release();
        }
        LogMemory(String.format("PWC E use:%.2fMB", use));

		return err;
	}



	/**
	 * 色補正+輝度ムラ補正（ROI単位の処理）
	 * @param in_OriginalImage 入力画像
	 * @param out_Image 輝度補正後の画像
	 * @return int エラーコード
	 */
	public static int PaperWhiteCorrection_ROI(Mat in_OriginalImage, Mat out_Image) {

		int err = 0;
		SDIC_MAT_PTR highPassFilterImagePtr = new SDIC_MAT_PTR();
		SDIC_MAT_PTR lowPassFilterImagePtr = new SDIC_MAT_PTR();

		try {

			if (in_OriginalImage.empty()) {
				throw new SDIC_Exception(-2);
			}

			// A band spanning the full width of a continuous image is itself continuous, so it
			// passes this check; the helpers index pixels as one flat run of bytes.
			if (in_OriginalImage.dataAddr() == out_Image.dataAddr()) {
				throw new SDIC_Exception(-1);
			}
			if (!in_OriginalImage.isContinuous()) {
				throw new SDIC_Exception(-3);
			}
			// ハイパスフィルタ画像を作成する
			{
				SDIC_MAT_PTR highPassFilterPtr = new SDIC_MAT_PTR();
				SDIC_MAT_PTR sharpnessPtr = new SDIC_MAT_PTR();

				// クリーニングフィルターを作成する
				{
					// Ratio 0.05 gives a 5-pixel Gaussian kernel on the 80-pixel short side, so
					// this filter follows fine local brightness.
					int errCode = MakeCleaningFilter(in_OriginalImage, highPassFilterPtr, 0.05,
							80.0);
					if (errCode != 0) {
						throw new SDIC_Exception(errCode);
					}
				}

				// 画像を鮮鋭化する
				{
					int errCode = Sharpness(in_OriginalImage, sharpnessPtr, 2);
					if (errCode != 0) {
						throw new SDIC_Exception(errCode);
					}
				}

				// 鮮鋭化画像にフィルターを覆い焼きで重ねる
				{
					int errCode = ColorDodge(sharpnessPtr.getMat(), highPassFilterPtr.getMat(), highPassFilterImagePtr);
					if (errCode != 0) {
						throw new SDIC_Exception(errCode);
					}
				}

				// 使用しないメモリを解放する
				highPassFilterPtr.releaseMat();
				sharpnessPtr.releaseMat();
			}

			// ローパスフィルタ画像を作成する
			{
				SDIC_MAT_PTR lowPassFilterPtr = new SDIC_MAT_PTR();

				// クリーニングフィルターを作成する
				{
					// Ratio 1.0 gives an 81-pixel kernel, a broad background estimate; dodging by
					// it divides out large-scale shading.
					int errCode = MakeCleaningFilter(in_OriginalImage, lowPassFilterPtr, 1.0,
							80.0);
					if (errCode != 0) {
						throw new SDIC_Exception(errCode);
					}
				}
				// 入力画像にフィルターを覆い焼きで重ねる
				{
					int errCode = ColorDodge(in_OriginalImage, lowPassFilterPtr.getMat(), lowPassFilterImagePtr);
					if (errCode != 0) {
						throw new SDIC_Exception(errCode);
					}
				}

				// 使用しないメモリを解放する
				lowPassFilterPtr.releaseMat();

			}

			// 二つの画像を乗算する
			Multiply(lowPassFilterImagePtr.getMat(), highPassFilterImagePtr.getMat(), out_Image);

			// 使用しないメモリを解放する
			lowPassFilterImagePtr.releaseMat();
			highPassFilterImagePtr.releaseMat();
		} catch (SDIC_Exception sdicEx) {
			err = sdicEx.mCode;
		} catch (CvException cvEx) {
			err = -100;
		} catch (Exception ex) {
			err = -400;
		} finally {
			// Repeats the releases for the error path; a second releaseMat is harmless because the
			// first sets the field to null.
			lowPassFilterImagePtr.releaseMat();
			highPassFilterImagePtr.releaseMat();
		}

		if (err != 0) {
			// Error -1 means out_Image shares the input's data, so it is kept in that case.
			if (out_Image.empty() == false && err != -1) {
				out_Image.release();
			}
		}

		return err;
	}

	/**
	 * 画像の鮮鋭化を行う
	 * @param in_OriginalImage 入力画像
	 * @param out_ImagePtr 鮮鋭化後の画像
	 * @param value 鮮鋭化の強さ
	 * @return エラーコード
	 */
	private static int Sharpness(Mat in_OriginalImage, SDIC_MAT_PTR out_ImagePtr, float value) {

		int errCode = 0;
		Mat out_Image = out_ImagePtr.getMat();

		// フィルタオブジェクト作成
		Mat kernel = new Mat(3, 3, CvType.CV_32F);

		// The kernel weights sum to 1 (eight ring weights of -v/9 plus a centre of 1 + 8v/9), so
		// flat areas keep their value while edges are boosted. For a value of 2, the ring is about
		// -0.222 and the centre about 2.778.
		double surround = -1.0f * value / 9.0f;
		kernel.setTo(Scalar.all(surround));
		float centerValue = 1.0f + 8.0f * value / 9.0f;
		float[] buff = new float[kernel.channels()];
		for (int i = 0; i < buff.length; i++) {
			buff[i] = centerValue;
		}
		kernel.put(1, 1, buff); // 中心座標

		Imgproc.filter2D(in_OriginalImage, out_Image, in_OriginalImage.depth(), kernel);

		kernel.release();

		if (out_Image.empty()) {
			errCode = -100;
		}
		out_ImagePtr.setMat(out_Image);

		return errCode;
	}

	/**
	 * 領域には互換性があるので、渡されたMatのTOTALまでをバイト単位で計算をする
	 * 
	 * @param in_BaseImage
	 * 			ベース画像
	 * @param in_Reference
	 *          掛け合わせ画像 （画像サイズ/フォーマットはBaseと同じを前提にする
	 * @param out_Image
	 *          出力画像
	 * @return 0
	 */
	private static int Multiply(Mat in_BaseImage, Mat in_Reference, Mat out_Image) {
		// 領域には互換性があるので、渡されたMatのTOTALまでをバイト単位で計算をする
		int ciChannel  = in_BaseImage.channels();
		// Counts bytes at one byte per channel. Only the first three channels of each pixel are
		// computed, so at least three channels are required.
		int dataSize   = (int)(in_BaseImage.total() * ciChannel);

		byte[] buff_in_BaseImage  = SDIC_BCSC.GetPixcelData(in_BaseImage);
		byte[] buff_in_Reference  = SDIC_BCSC.GetPixcelData(in_Reference);
		byte[] buff_out_Image     = SDIC_BCSC.GetPixcelData(in_BaseImage);

		for (int i = 0; i < dataSize; i += ciChannel) {
			for (int ch = 0; ch < 3; ch++) {
				// Scales the product back into 0..255: 200 and 128 give 100.4, stored as 100.
				double val  = (buff_in_BaseImage[i + ch] & 0xFF) * (buff_in_Reference[i + ch] & 0xFF) *  0.0039215686274509803921568627451; // 1.0/255.0  = 0.0039215686274509803921568627451
				if(val > 0xFF)val = 0xFF;
                if(val < 0) val = 0;
				buff_out_Image[i + ch] = (byte) val;
			}
		}

		// Writes the whole buffer from out_Image's first pixel, so out_Image must match the base
		// image's size and type.
		out_Image.put(0, 0, buff_out_Image);

		buff_in_BaseImage = buff_in_Reference = buff_out_Image = null;

		return 0;
	}

	/**
	 * 覆い焼き（ベース画像 * 255 / 参照画像）を行う
	 * @param in_BaseImage ベース画像
	 * @param in_ReferenceImage 参照画像
	 * @param out_ImagePtr	出力画像
	 * @return 0
	 */
	private static int ColorDodge(Mat in_BaseImage, Mat in_ReferenceImage, SDIC_MAT_PTR out_ImagePtr) {

		int  ciChannel  = in_BaseImage.channels();
		int  dataSize   = (int)(in_BaseImage.total() * ciChannel);
		byte[] buff_in_BaseImage 		= SDIC_BCSC.GetPixcelData(in_BaseImage);
		byte[] buff_in_ReferenceImage = SDIC_BCSC.GetPixcelData(in_ReferenceImage);
		byte[] buff_out_Image    		= SDIC_BCSC.MakePixcelData(in_BaseImage);

		for (int i = 0; i < dataSize; i += ciChannel) {
			for (int ch = 0; ch < 3; ch++) {
				int n = buff_in_ReferenceImage[i+ch] & 0xFF;
                // A zero reference is treated as 1 so the division is defined; any nonzero base
                // over it then clamps to 255.
                if(n <= 0){
                    n = 1;
                }
                // Base 200 over reference 230 gives 221.7, truncated to 221. Base 240 over 200
                // gives 306, clamped to 255, which is how near-background pixels turn white.
                int val  =  (int)( (255 * (buff_in_BaseImage[i+ch] & 0xFF)) /(double)n);
                if(val > 0xFF) val = 0xFF;
                if(val < 0) val = 0;
				buff_out_Image[i+ch] = (byte) val;
			}
		}
        Mat out_Image = SDIC_BCSC.SetPixcelData(in_BaseImage.rows(), in_BaseImage.cols(), in_BaseImage.type(), buff_out_Image);
		out_ImagePtr.setMat(out_Image);

		buff_in_BaseImage = buff_in_ReferenceImage = buff_out_Image = null;

		return 0;
	}


	/**
	 * クリーニングフィルター作成
	 * 縮小した画像をぼかし、元のサイズに戻す
	 * @param in_OriginalImage 入力画像
	 * @param out_ImagePtr 作成したフィルター画像
	 * @param filter_size ぼかしサイズの比率
	 * @param limitSize 縮小後の短辺のサイズ
	 * @return エラーコード
	 */
	private static int MakeCleaningFilter(Mat 			in_OriginalImage,
			SDIC_MAT_PTR out_ImagePtr, final double 	filter_size, final double limitSize) {
		int errCode = 0;

		Mat resized_Image = null;
		Mat shadowCancelerImage = null;
		try {

			// リサイズする幅/高さのうちで短い幅に合わせる
			double resizeRate = limitSize / in_OriginalImage.size().width;
			if (in_OriginalImage.size().height < in_OriginalImage.size().width) {
				resizeRate = limitSize / in_OriginalImage.size().height;
			}

			Size resizeValue = new Size(in_OriginalImage.size().width * resizeRate,
					in_OriginalImage.size().height * resizeRate);

			resized_Image = new Mat();
			Imgproc.resize(in_OriginalImage, resized_Image, resizeValue);

			// ぼかす領域の比率は正の値であること
			if (!(filter_size > 0)) {
				throw new SDIC_Exception(-7);
			}

			// フィルタサイズを決める
			int gaussianSize;
			// The kernel is the resized short side times the ratio: 80 × 0.05 = 4, made odd as 5,
			// because GaussianBlur needs odd sizes; a product below 1 becomes 1.
			if (in_OriginalImage.size().height < in_OriginalImage.size().width) {
				gaussianSize = (int) (resized_Image.size().height * filter_size);
			} else {
				gaussianSize = (int) (resized_Image.size().width * filter_size);
			}
			// ガウシアンのカーネルサイズは奇数にする
			if (gaussianSize % 2 == 0) {
				gaussianSize++;
			}
			// ぼかし(背景作成)
			shadowCancelerImage = new Mat();
			Imgproc.GaussianBlur(resized_Image, shadowCancelerImage, new Size(gaussianSize, gaussianSize), 0, 0);

			// 元のサイズに拡大する
			Mat out_Image = out_ImagePtr.getMat();
			// Enlarges back to the input's exact size, into the holder's current Mat.
			Imgproc.resize(shadowCancelerImage, out_Image, in_OriginalImage.size());

			out_ImagePtr.setMat(out_Image);

		} catch (SDIC_Exception sdicEx) {
			errCode = sdicEx.mCode;
		} catch (CvException cvEx) {
			errCode = -100;
		} catch (Exception ex) {
			errCode = -400;
		} finally {

			if (resized_Image != null) {
				resized_Image.release();
			}
			if (shadowCancelerImage != null) {
				shadowCancelerImage.release();
			}
			// On any error, the partial filter is released so the caller gets no half-made result.
			if (errCode != 0) {
				out_ImagePtr.releaseMat();
			}
		}

		return errCode;
	}

    /**
     * JAVAのヒープ使用状況をログ出力する
     * @param title ログに付加する文字列
     */
    private static void LogMemory(String title){

        Runtime runtime = Runtime.getRuntime();

        // JAVAのヒープサイズの状態
        final float mb = 1024 * 1024;
        float max   = runtime.maxMemory();
        float total = runtime.totalMemory();
        float free  = runtime.freeMemory();
        float used  = total - free;

        // Logs max, total, free and used heap in MB at debug level, followed by title.
        Log.d("LogMemory", String.format("max:%.2fMB total:%.2fMB free:%.2fMB used:%.2fMB %s"
                                            , max/mb,  total/mb,  free/mb, used/mb, title));
    }


}
