/*
 * Applies OpenCV-based image corrections from files to files. Each method reads images with
 * Imgcodecs, rotates the input photo through SDIC_MAT_PTR, hands the Mats to SDIC_BCSC or
 * SDIC_PWC, and writes the result with imwrite. Each returns 0 on success or the helper's own
 * nonzero code. It returns -100 when OpenCV throws CvException and -400 on any other exception or
 * a failed write; one overload also returns -4 for an unsupported channel count. The Mat held by
 * each SDIC_MAT_PTR is released in a finally block.
 */
package epson.colorcorrection;

import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class SDIC_API implements SDIC_CommonDefine {

    static {
        // Loads the native OpenCV library once, when the class is first used; every Imgcodecs and
        // Imgproc call below needs it.
        System.loadLibrary("opencv_java");
    }

    // マスク画像生成API
    public static int SDIC_API_MakeMask(		String	in_mBinaryMaskPath,				// [in]  下地画像パス
                                                float   in_mBinaryMaskAngle,            // [in]  回転角度
                                                String	out_MaskPath,					// [out]  マスク画像パス
										        int		in_uniRadius					// [in] セルフォーカスの近傍半径
                                        			)
    {
        int errCode = 0;
        SDIC_MAT_PTR  in_mBinaryMaskPtr = new SDIC_MAT_PTR();
        SDIC_MAT_PTR  out_MaskPtr = new SDIC_MAT_PTR();

        try {

            // Flag 0 reads the file as a single-channel grayscale image.
            in_mBinaryMaskPtr.setMat(Imgcodecs.imread(in_mBinaryMaskPath, 0));	// 2値画像の読み出し
            Mat in_mBinaryMaskImage = in_mBinaryMaskPtr.getMat();
            in_mBinaryMaskPtr.rotateMat(in_mBinaryMaskAngle);
            errCode = SDIC_BCSC.MakeMask(in_mBinaryMaskImage, out_MaskPtr, in_uniRadius);	// 本体は共通部分
            // The mask file is written only when MakeMask returns 0; a nonzero code is returned
            // unchanged and no file is written.
            if (errCode == 0) {
                if (!Imgcodecs.imwrite(out_MaskPath, out_MaskPtr.getMat())) {
                    // imwrite returns false when it cannot encode or save the file, for example
                    // with an unknown extension or an unwritable path; that maps to -400.
                    errCode = -400;
                }
            }

        }
        catch (CvException e)
        {
            // CvException must be caught before Exception, since it is a RuntimeException subclass
            // and a later catch would be unreachable and rejected by the compiler.
            errCode = -100;
        }
        catch (Exception e)
        {
            errCode = -400;
        }
        finally {
            if (in_mBinaryMaskPtr != null) in_mBinaryMaskPtr.releaseMat();
            if (out_MaskPtr != null) out_MaskPtr.releaseMat();
        }

        return errCode;
    }

	//	輝度・彩度・コントラスト補正API 画像ファイル間
	public static int SDIC_API_BCSCorrection(	String	in_OriginalImagePath,			// [in]  撮影画像パス
                                                float   in_OriginalImageAngle,          // [in]  撮影画像回転角度
										        String	in_MaskImagePath,				// [in]  マスク画像パス
												String	out_mCorrectedImagePath,		// [out]  補正後画像パス
										        double	in_dBrightness,					// [in]  輝度・明度補正
										        double	in_dContrast,					// [in]  濃度・コントラスト補正
										        double	in_dSaturation					// [in]  彩度・スチュレート補正
                                        )
	{
        int errCode = 0;
        SDIC_MAT_PTR in_OriginalImagePtr = new SDIC_MAT_PTR();
        SDIC_MAT_PTR in_MaskImagePtr = new SDIC_MAT_PTR();
        SDIC_MAT_PTR out_mCorrectedImagePtr = new SDIC_MAT_PTR();
		
        try {
            //	入力撮影画像と補正後画像の読み込み

            // OpenCV for Android では imread() で引数なし、もしくは１と等価になる
            in_OriginalImagePtr.setMat(Imgcodecs.imread(in_OriginalImagePath));	// 撮影画像ファイルの読み込み
            Mat in_OriginalImage = in_OriginalImagePtr.getMat();
            in_OriginalImagePtr.rotateMat(in_OriginalImageAngle);

            // マスク画像を読み込み
            in_MaskImagePtr.setMat(Imgcodecs.imread(in_MaskImagePath, 0));

            // The mask was read as single-channel grayscale by flag 0 on the line above, and goes
            // to BCSCorrection as is.
            Mat in_MaskImage = in_MaskImagePtr.getMat();

            //	補正処理
            errCode = SDIC_BCSC.BCSCorrection(in_OriginalImage,
                    in_MaskImage,
                    out_mCorrectedImagePtr,
                    in_dBrightness,
                    in_dContrast,
                    in_dSaturation);

            if (errCode == 0) {
                if (!Imgcodecs.imwrite(out_mCorrectedImagePath, out_mCorrectedImagePtr.getMat())) {
                    errCode = -400;
                }
            }

        }
        catch (CvException e)
        {
            errCode = -100;
        }
        catch (Exception e)
        {
            errCode = -400;
        }
        finally {
            if (in_OriginalImagePtr != null) in_OriginalImagePtr.releaseMat();
            if (in_MaskImagePtr != null) in_MaskImagePtr.releaseMat();
            if (out_mCorrectedImagePtr != null) out_mCorrectedImagePtr.releaseMat();
        }
		return errCode;
	}
    //	輝度・彩度・コントラスト補正API 画像ファイル間
    public static int SDIC_API_BCSCorrection(	String	in_OriginalImagePath,			// [in]  撮影画像パス
                                                float   in_OriginalImageAngle,          // [in]  撮影画像回転角度
                                                String	out_mCorrectedImagePath,		// [out]  補正後画像パス
                                                String	out_MaskPath,      		        //[out]  マスク画像
                                                int		in_uniRadius,					//[in] セルフォーカスの近傍半径
                                                double	in_dBrightness,					// [in]  輝度・明度補正
                                                double	in_dContrast,					// [in]  濃度・コントラスト補正
                                                double	in_dSaturation					// [in]  彩度・スチュレート補正
    )
    {
        // This overload builds the mask itself from the rotated photo instead of reading a mask
        // file, corrects the photo with it, and can also save that mask.
        int errCode = 0;
        SDIC_MAT_PTR in_OriginalImagePtr = new SDIC_MAT_PTR();
        SDIC_MAT_PTR out_MaskImagePtr = new SDIC_MAT_PTR();
        SDIC_MAT_PTR out_mCorrectedImagePtr = new SDIC_MAT_PTR();

        try {
            //	入力撮影画像と補正後画像の読み込み

            // OpenCV for Android では imread() で引数なし、もしくは１と等価になる
            in_OriginalImagePtr.setMat(Imgcodecs.imread(in_OriginalImagePath));	// 撮影画像ファイルの読み込み
            Mat in_OriginalImage = in_OriginalImagePtr.getMat();
            in_OriginalImagePtr.rotateMat(in_OriginalImageAngle);

            // マスク画像を取得
            Mat gray = new Mat();
            // A 3-channel BGR or 4-channel BGRA Mat is converted to gray; any other count, such as
            // an already single-channel Mat, returns -4 at once, and the finally block still
            // releases the pointers.
            if (in_OriginalImagePtr.getMat().channels() == 3) {
                Imgproc.cvtColor(in_OriginalImagePtr.getMat(), gray, Imgproc.COLOR_BGR2GRAY);
            } else if (in_OriginalImagePtr.getMat().channels() == 4 ) {
                Imgproc.cvtColor(in_OriginalImagePtr.getMat(), gray, Imgproc.COLOR_BGRA2GRAY);
            } else {
                return -4;
            }
            errCode = SDIC_BCSC.MakeMask(gray, out_MaskImagePtr, in_uniRadius);
            // gray is a plain Mat outside any SDIC_MAT_PTR, so it is released here once MakeMask
            // has used it.
            gray.release();

            if (errCode == 0)
            {
                //	補正処理
                errCode = SDIC_BCSC.BCSCorrection(in_OriginalImage,
                        out_MaskImagePtr.getMat(),
                        out_mCorrectedImagePtr,
                        in_dBrightness,
                        in_dContrast,
                        in_dSaturation);
                // The first error is kept. If BCSCorrection returns a nonzero code such as -3, no
                // corrected file is written, but the mask is still saved and -3 is returned even
                // if that save fails.
                if (errCode == 0)
                {
                    if (!Imgcodecs.imwrite(out_mCorrectedImagePath, out_mCorrectedImagePtr.getMat())) {
                        errCode = -400;
                    }
                }
                /* マスク画像 */
                if ( out_MaskPath != null && out_MaskPath.length() > 0) {
                    if (!Imgcodecs.imwrite(out_MaskPath, out_MaskImagePtr.getMat()) && errCode == 0) {
                        errCode = -400;
                    }
                }
            }

        }
        catch (CvException e)
        {
            errCode = -100;
        }
        catch (Exception e)
        {
            errCode = -400;
        }
        finally {
            if (in_OriginalImagePtr != null) in_OriginalImagePtr.releaseMat();
            if (out_MaskImagePtr != null) out_MaskImagePtr.releaseMat();
            if (out_mCorrectedImagePtr != null) out_mCorrectedImagePtr.releaseMat();
        }
        return errCode;
    }

	//	白色補正API
	public static int SDIC_API_PaperWhiteCorrection(	String	in_OriginalImagePath,    		// [in]  撮影画像パス
                                                        float   in_OriginalImageAngle,          // [in]  撮影画像回転角度
                                                        String	out_ImagePath)				    // [out]  補正後画像パス
    {
        // White correction uses no mask: the rotated photo goes straight to
        // SDIC_PWC.PaperWhiteCorrection, and the result is written only when it returns 0.
        int errCode = 0;
        SDIC_MAT_PTR in_OriginalImagePtr = new SDIC_MAT_PTR();
        SDIC_MAT_PTR out_ImagePtr = new SDIC_MAT_PTR();

		try {
            //	入力撮影画像の読み込み

            // OpenCV for Android では imread() で引数なし、もしくは１と等価になる
            in_OriginalImagePtr.setMat(Imgcodecs.imread(in_OriginalImagePath));
            Mat in_OriginalImage = in_OriginalImagePtr.getMat();
            in_OriginalImagePtr.rotateMat(in_OriginalImageAngle);

            //	補正処理
            errCode = SDIC_PWC.PaperWhiteCorrection(in_OriginalImage,
                                                    out_ImagePtr);

            if (errCode == 0) {
                if (!Imgcodecs.imwrite(out_ImagePath, out_ImagePtr.getMat())) {
                    errCode = -400;
                }
            }
        }
        catch (CvException e)
        {
            errCode = -100;
        }
        catch (Exception e)
        {
            errCode = -400;
        }
        finally {
            if (in_OriginalImagePtr != null) in_OriginalImagePtr.releaseMat();
            if (out_ImagePtr != null) out_ImagePtr.releaseMat();
        }
        return errCode;
	}


}
