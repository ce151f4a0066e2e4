/*
 * Applies contrast, saturation and brightness corrections to a 3- or 4-channel image, weighted per
 * pixel by a single-channel mask, and builds such masks from binary ones. BCSCorrection hands off
 * to BCSCorrectionJAVA, which cuts the image into full-width horizontal strips sized from free
 * heap and runs BCSCorrection_ROI on each. BCSCorrection_ROI validates the strip, then chains
 * Contrast, Saturation and Brightness through out_Image. MakeMask pads a binary mask, traces its
 * contours and lowers pixels near each contour point to a radial ramp. Failures come back as
 * negative integer codes, and the output holder is set only on success.
 */
package epson.colorcorrection;

import android.util.Log;


import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

public class SDIC_BCSC extends SDIC_Exception implements SDIC_CommonDefine
{
	static {
		// Runs once at class initialization, so the native OpenCV bindings exist before any Mat is
		// built here.
		System.loadLibrary("opencv_java");
	}

	/**
	 * Same correction, done by BCSCorrectionJAVA.
	 */
	public static int BCSCorrection(Mat 			in_OriginalImage,
										 Mat			in_MaskImage,
										 SDIC_MAT_PTR 	out_mCorrectedImagePtr,
										 double			in_dBrightness,
										 double			in_dContrast,
										 double			in_dSaturation )
	{
		// Returns 0 on success or the negative code of the first strip that failed.
		int err = BCSCorrectionJAVA(in_OriginalImage, in_MaskImage, out_mCorrectedImagePtr, in_dBrightness, in_dContrast, in_dSaturation);
		return err;
	}

	/**
	 * The mask must match the original's size, which CheckImage verifies per strip. On success
	 * out_Image goes to out_mCorrectedImagePtr and the caller owns it.
	 */
	public static int BCSCorrectionJAVA(Mat in_OriginalImage,
										Mat in_MaskImage,
										SDIC_MAT_PTR out_mCorrectedImagePtr,
										double in_dBrightness,
										double in_dContrast,
										double in_dSaturation )
	{
		int err = 0;

		int width = in_OriginalImage.cols();
		int height = in_OriginalImage.rows();
		int channels = in_OriginalImage.channels();
		int type = in_OriginalImage.type();
		Mat out_Image = new Mat( height, width, type );

		Runtime runtime = Runtime.getRuntime();
		float max = runtime.maxMemory() / (1024 * 1024f);
		float total = runtime.totalMemory() / (1024 * 1024f);
		float free = runtime.freeMemory() / (1024 * 1024f);
		float used = total - free;

		// Process the image in horizontal strips sized to the available heap
		float limit = 3.5f;
		// total minus used is the free heap, so the strip budget is a quarter of the free heap
		// over limit. Example: total 64MB, used 24MB gives 40/2/3.5 ≈ 5.71MB, with a floor of 2MB.
		float use = ( total - used ) / 2 / limit;
		final float mini = 2f;
		if( !( use > mini ) )
		{
			use = mini;
		}

		// The byte budget is divided by the bytes per row. Example: 5.71MB ≈ 5,991,000 bytes with
		// width 4000 and 3 channels (12000 bytes per row) gives 499 rows per strip, capped at the
		// image height.
		int div = (int)( ( 1024 * 1024f * use ) / ( width * channels ));
		if( div >= in_OriginalImage.rows() )
		{
			div = in_OriginalImage.rows();
		}

		Rect rectRoi = new Rect( 0, 0, width, div);

		// This count is only logged. Example: height 1200 with div 499 gives ceil(2.40) = 3
		// strips.
		int divtotal = (int)Math.ceil( (double)height / (double)div );
		int count = 0;
		LogMemory( String.format( "BCSC S - [%d] w:%d h:%d c:%d m:%.2fMB use:%.2fMB", divtotal, width, height, channels, width * height * channels / (1024 * 1024f), use ) );
		// cy is the number of rows not yet processed, and rectRoi.y moves down by div each pass.
		for(int cy=height;cy>0;)
		{
			// The last strip takes whatever remains: 202 rows in the 1200/499 example.
			rectRoi.height = cy < div ? cy : div;

			// The submats are views into the parent Mats, so writes to roi_outImage land in
			// out_Image. Releasing them below drops only the view headers. Because strips span the
			// full width, each view stays continuous and passes CheckImage.
			Mat roi_OriginalImage = in_OriginalImage.submat( rectRoi );
			Mat roi_MaskImage = in_MaskImage.submat( rectRoi );
			Mat roi_outImage = out_Image.submat( rectRoi );

			err = BCSCorrection_ROI( roi_OriginalImage, roi_MaskImage, roi_outImage, in_dBrightness, in_dContrast, in_dSaturation );

			roi_OriginalImage.release();
			roi_MaskImage.release();
			roi_outImage.release();

			LogMemory( String.format( "BCSC R - [%d/%d] %d", count + 1, divtotal, rectRoi.height ) );

			// The first failing strip stops the loop, and out_Image is then released instead of
			// being handed to the caller.
			if( err != 0 )
			{
				break;
			}

			cy -= div;

			rectRoi.y += div;
			count++;
		}

		if( err == 0 )
		{
			out_mCorrectedImagePtr.setMat(out_Image);
		}
		else
		{
			out_Image.release();
		}
		LogMemory( String.format( "BCSC E use:%.2fMB", use ) );

		return err;
	}
	
	/**
	 * Each step reads one Mat and writes out_Image. The clones give Saturation and Brightness an
	 * input distinct from the output they overwrite.
	 */
	public static int BCSCorrection_ROI(Mat	 		in_OriginalImage,
									 Mat			in_MaskImage,
									 Mat			out_Image,
									 double			in_dBrightness,
									 double			in_dContrast,
									 double			in_dSaturation )
	{
		int errCode = 0;

		try
		{
			errCode = CheckImage( in_OriginalImage, in_MaskImage );
			if( errCode != 0 )
			{
				throw new SDIC_Exception( errCode );
			}
			
			// Code -1 is returned when input and output share data. The finally block then skips
			// releasing out_Image, because that buffer is the caller's input.
			if( in_OriginalImage.dataAddr() == out_Image.dataAddr() )
			{
				throw new SDIC_Exception( -1 );
			}
			out_Image.empty();
			
			// Contrast is the step that first fills out_Image; with a near-zero contrast it copies
			// the strip unchanged.
			errCode = Contrast( in_OriginalImage, in_MaskImage, out_Image, in_dContrast );
			if( errCode != 0 )
			{
				throw new SDIC_Exception( errCode );
			}

			Mat stepImage = out_Image.clone();
			errCode = Saturation( stepImage, in_MaskImage, out_Image, in_dSaturation );
			stepImage.release();
			if( errCode != 0 )
			{
				throw new SDIC_Exception( errCode );
			}

			stepImage = out_Image.clone();
			errCode = Brightness( stepImage, in_MaskImage, out_Image, in_dBrightness );
			stepImage.release();
			if( errCode != 0 )
			{
				throw new SDIC_Exception( errCode );
			}
		}
		catch(SDIC_Exception e)
		{
			// SDIC codes pass through, OpenCV errors map to -100, and any other exception maps to
			// -400.
			errCode = e.mCode;
		}
		catch( CvException e )
		{
			errCode = -100;
		}
		catch( Exception e )
		{
			errCode = -400;
		}
		finally
		{
			if( errCode != 0 )
			{
				if( !out_Image.empty() && errCode != -1 )
				{
					out_Image.release();
				}
			}
		}

		return errCode;
	}
	
	/**
	 * The input must be non-empty, continuous and single-channel, and the radius must be non-zero.
	 * The result is a new Mat the size of the input, handed to out_MaskPtr only on success.
	 */
	public static int MakeMask( Mat in_mBinaryMask, SDIC_MAT_PTR out_MaskPtr, int in_uniRadius )
	{
		int errCode = 0;
		
		Mat out_Mask = new Mat();

		byte[] buff_filter = null;

		try
		{
			if( in_mBinaryMask.empty() )
			{
				throw new SDIC_Exception( -2 );
			}

			if( in_mBinaryMask.dataAddr() == out_Mask.dataAddr() )
			{
				throw new SDIC_Exception( -1 );
			}

			if( !in_mBinaryMask.isContinuous() )
			{
				throw new SDIC_Exception( -3 );
			}
			
			if( in_mBinaryMask.channels() != 1 )
			{
				throw new SDIC_Exception( -4 );
			}
			
			if( !out_Mask.empty() )
			{
				throw new SDIC_Exception( -6 );
			}
			
			if( in_uniRadius == 0 )
			{
				throw new SDIC_Exception( -7 );
			}
			
			// The filter window side is 2R+1, e.g. 11 for R=5.
			int uniRoisize = in_uniRadius + in_uniRadius + 1;
			
			buff_filter = MakeBlurFilter( in_uniRadius, uniRoisize );
			
			// Pad the mask by the radius so the filter window never leaves the image
			Mat result = Mat.zeros( in_mBinaryMask.rows()+in_uniRadius+in_uniRadius, in_mBinaryMask.cols()+in_uniRadius+in_uniRadius, CvType.CV_8UC1 );
			
			// The original sits R pixels in from each edge of the zero-padded Mat. roiResult is a
			// view, so edits to result show through it.
			Rect rect = new Rect( in_uniRadius, in_uniRadius, in_mBinaryMask.cols(), in_mBinaryMask.rows() );
			
			Mat roiResult = result.submat( rect );
			
			in_mBinaryMask.copyTo( roiResult );
			
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Mat hierarchy = new Mat();
			Mat resultClone = result.clone();
			// Running on a clone keeps result untouched by findContours. Contours are found in the
			// padded image, so every point lies inside the original region.
			Imgproc.findContours( resultClone, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_NONE );
			resultClone.release();
			hierarchy.release();
			
			// These are the last column and row of the original inside the padded frame. Example:
			// 100 columns with R=5 spans x 5..104, so points at x=5 or x=104 lie on the frame edge
			// and are skipped.
			int maxWidth = (int)in_mBinaryMask.size().width + in_uniRadius - 1;
			int maxHeight = (int)in_mBinaryMask.size().height + in_uniRadius - 1;
			
			int contoursSize = contours.size();
			for( int i=0; i<contoursSize; i++ )
			{
				List<Point> contoursPointList = contours.get( i ).toList();
				int aContourSize = contoursPointList.size();
				for( int j=0; j<aContourSize; j++ )
				{
					Point p = contoursPointList.get( j );
					if( p.x == in_uniRadius || p.y == in_uniRadius || p.x == maxWidth || p.y == maxHeight )
					{
						continue;
					}
					
					// The window is centred on the point. Since the point's coordinates are at
					// least R and at most size+R-1, the window stays within the padded Mat.
					Rect roiRect = new Rect( (int)p.x - in_uniRadius, (int)p.y - in_uniRadius, uniRoisize, uniRoisize );
					Mat matroi = result.submat( roiRect );

					// Darken the area around each contour point with the radial filter
					byte[] buff_roi = GetPixcelData( matroi );
					for( int roi_y=0; roi_y<uniRoisize; roi_y++ )
					{
						for( int roi_x=0; roi_x<uniRoisize; roi_x++ )
						{
							int idx = roi_y * uniRoisize + roi_x;
							int filter_num = buff_filter[idx] & 0xff;
							int roi_num = buff_roi[idx] & 0xff;

							// Taking the per-pixel minimum means overlapping windows from
							// neighbouring points keep the darker value. Pixels nearest a contour
							// approach 0 and fade up with distance.
							if( roi_num > filter_num )
							{
								buff_roi[idx] = (byte) filter_num;
							}
						}
					}
					PutPixcelData( matroi, 0, 0, buff_roi );
					matroi.release();
				}
			}

			// A clone of the unpadded region outlives the release of result.
			out_Mask = roiResult.clone();
			
			result.release();
		}
		catch(SDIC_Exception e)
		{
			errCode = e.mCode;
		}
		catch( CvException e )
		{
			errCode = -100;
		}
		catch( Exception e )
		{
			errCode = -400;
		}
		finally
		{
			if( errCode != 0 )
			{
				if( !out_Mask.empty() && errCode != -1 )
				{
					out_Mask.release();
				}				
			}
			else
			{
				out_MaskPtr.setMat(out_Mask);
			}
			buff_filter = null;
		}
		
		return errCode;
	}

	/**
	 * The parameter must lie in [-1, 1], otherwise -7 is returned. A near-zero value returns
	 * without writing, leaving out_Image holding the saturation result.
	 */
	private static int Brightness( Mat in_mImage, Mat in_mMask, Mat out_Image, double in_dParam )
	{
		final double b_MaxL = 1.0;
		final double b_MinL = -1.0;
		final double b_ZeroLimit = 0.001f;
		
		if( in_dParam > b_MaxL || in_dParam < b_MinL )
		{
			return -7;
		}
		
		if( in_dParam < b_ZeroLimit && in_dParam > -b_ZeroLimit )
		{
		    return 0;
		}

		byte[] buff_in_mMask = GetPixcelData( in_mMask );
		byte[] buff_in_mImage = GetPixcelData( in_mImage );
		// The output buffer starts as a copy of the input, so unmasked pixels and any fourth
		// channel pass through unchanged.
		byte[] buff_out_mImage = GetPixcelData( in_mImage );

		int channel = in_mImage.channels();
		int cuiMatDataMaxNum = (int)( in_mImage.total() * channel );
		
		int i = 0;
		// i walks the mask (one byte per pixel) while idx walks the image (channel bytes per
		// pixel).
		for( int idx=0; idx<cuiMatDataMaxNum; idx+=channel )
		{
			int maskNum = buff_in_mMask[i] & 0xff;
			
			if( maskNum > 0 )
			{
				// The gain is truncated toward zero. Example: mask 255 with param 0.5 gives +127;
				// mask 100 with param -0.3 gives -30.
				int gain = (int)( maskNum * in_dParam );
				
				for( int c=0; c<3; c++ )
				{
					int val = (buff_in_mImage[idx+c] & 0xff) + gain;

					if( val > 255 )
					{
						val = 255;
					}
					if( val < 0 )
					{
						val = 0;
					}

					buff_out_mImage[idx+c] = (byte)val;
				}
					
			}

			i++;
		}

		out_Image.put( 0, 0, buff_out_mImage );

		buff_in_mMask = null;
		buff_in_mImage = null;
		buff_out_mImage = null;

		return 0;
	}

	/**
	 * The parameter must lie in [0, 1], otherwise -7 is returned. Below 0.001 the input is copied
	 * unchanged.
	 */
	private static int Contrast( Mat in_mImage, Mat in_mMask, Mat out_Image, double in_dParam )
	{
		final double c_MaxL = 1.0;
		final double c_MinL = 0.00f;
		final double c_ZeroLimit = 0.001f;
		
		if( in_dParam > c_MaxL || in_dParam < c_MinL )
		{
			return -7;
		}
		
		if( in_dParam < c_ZeroLimit )
		{
			in_mImage.copyTo( out_Image );
		    return 0;
		}
		
		Mat gray = new Mat();
		if( in_mImage.channels() == 3 )
		{
			Imgproc.cvtColor( in_mImage, gray, Imgproc.COLOR_BGR2GRAY );
		}
		else if( in_mImage.channels() == 4 )
		{
			Imgproc.cvtColor( in_mImage, gray, Imgproc.COLOR_BGRA2GRAY );
		}
		else
		{
			return -4;
		}

		Mat oneCol = new Mat();
		Mat onePixel = new Mat();

		// Average brightness of the image becomes the sigmoid center
		Core.reduce( gray, oneCol, 1, Core.REDUCE_AVG );

		gray.release();

		// Reducing to row averages and then averaging those yields the image's mean gray as one
		// byte.
		Core.reduce( oneCol, onePixel, 0, Core.REDUCE_AVG );

		oneCol.release();

		MatOfByte onePixelMatOfByte = new MatOfByte( onePixel );
		byte[] array = onePixelMatOfByte.toArray();

		int sigmoidCenter = array[0] & 0xff;

		onePixel.release();
		
		onePixelMatOfByte.release();

		double[] dLUT = new double[256];
		int[] ucLUT = new int[256];

		// The parameter scales the slope of the logistic curve; param 1 gives a slope factor of
		// 20.
		double cai_parm = in_dParam * 20;

		for(int i=0; i<256; i++)
		{
			double E = sigmoidCenter - i;
			dLUT[i] = 1.0f / (1 + Math.exp(E * cai_parm / 255.0f));
		}

		// Normalizing by the endpoints makes the table map 0 to 0 and 255 to 255. Example: centre
		// 128, param 0.5: dLUT[0] ≈ 0.0066, dLUT[255] ≈ 0.9932, dLUT[160] ≈ 0.778, so 160 maps to
		// 199 and 128 stays 128.
		double MinV = dLUT[0];
		double MaxV = dLUT[255];
		double RangeV = MaxV - MinV;

		for(int i=0; i<256; i++)
		{
			double out = (dLUT[i] - MinV) / RangeV;
			ucLUT[i] = (int)(out * 255.0f + 0.5f) & 0xff;
		}

		byte[] buff_in_mMask = GetPixcelData( in_mMask );
		byte[] buff_in_mImage = GetPixcelData( in_mImage );
		byte[] buff_out_mImage = GetPixcelData( in_mImage );

		int channel = in_mImage.channels();
		int cuiMatDataMaxNum = (int)( in_mImage.total() * channel );
		for( int idx=0,i=0; idx<cuiMatDataMaxNum; idx+=channel,i++ )
		{
			int maskNum = buff_in_mMask[i] & 0xff;

			if( maskNum > 0 )
			{
				// The mask blends between the original and the table value. Example: input 160,
				// table 199, mask 128 (0.502) gives 160 + 39*0.502 ≈ 179.
				double correctionValue = maskNum / 255.0;
				
				for( int c=0; c<3; c++ )
				{
					int in_val = buff_in_mImage[idx+c] & 0xff;
					int gain = ucLUT[in_val] - in_val;
					int out_val = (int)( in_val + gain * correctionValue );

					if( out_val > 255 )
					{
						out_val = 255;
					}
					if( out_val < 0 )
					{
						out_val = 0;
					}
					buff_out_mImage[idx+c] = (byte)out_val;
				}
			}
		}

		out_Image.put( 0, 0, buff_out_mImage );
		
		buff_in_mMask = null;
		buff_in_mImage = null;
		buff_out_mImage = null;

		return 0;
	}

	/**
	 * The parameter must lie in [-1, 1], and near zero the input is copied. 4-channel input loses
	 * alpha before HSV conversion; at the end BGR2BGRA rebuilds alpha filled with 255.
	 */
	private static int Saturation( Mat in_mImage, Mat in_mMask, Mat out_Image, double in_dParam )
	{
		Mat out_mImage = new Mat();
		
		Mat out = new Mat();
		
		int errCode = 0;

		final double b_MaxL = 1.0;
		final double b_MinL = -1.0;
		final double b_ZeroLimit = 0.001f;
		
		if( in_dParam > b_MaxL || in_dParam < b_MinL )
		{
			errCode = -7;
		}
		else
		{
			try
			{
				if( in_dParam < b_ZeroLimit && in_dParam > -b_ZeroLimit )
				{
					in_mImage.copyTo( out_Image );
					return 0;
				}
				
				if( in_mImage.channels() == 3 )
				{
					Imgproc.cvtColor( in_mImage, out_mImage, Imgproc.COLOR_BGR2HSV );
				}
				else if( in_mImage.channels() == 4 )
				{
					Mat in = new Mat();
					Imgproc.cvtColor( in_mImage, in, Imgproc.COLOR_BGRA2BGR );
					Imgproc.cvtColor( in, out_mImage, Imgproc.COLOR_BGR2HSV );
					in.release();
				}
				else
				{					
					throw new SDIC_Exception( -4 );
				}

				final int CONST_RGB = 3;
				// Indices walk the HSV buffer at 3 bytes per pixel, whatever the input's channel
				// count.
				int cuiMatDataMaxNum = (int) ( in_mImage.total() * CONST_RGB );

				double tmpParam = in_dParam / 255.0;

				byte[] buff_in_mMask = GetPixcelData( in_mMask );

				byte[] buff_out_mImage = GetPixcelData( out_mImage );
				out_mImage.release();
				out_mImage = null;

				if( in_dParam > 0.0 ) 
				{

					int Idx = 0;
					for( int i=0; i<cuiMatDataMaxNum; i+=CONST_RGB )
					{
						int maskNum = buff_in_mMask[Idx] & 0xff;
						if( maskNum > 0 )
						{
							int S = buff_out_mImage[i + 1] & 0xff;

							int V = buff_out_mImage[i + 2] & 0xff;
							
							double sc = maskNum * tmpParam;
							
							// Raising saturation moves S toward 255, with darker pixels gaining
							// more. Example: S=100, V=55, mask 255, param 1 gives 100 +
							// 155*200/255 ≈ 221.
							int val = (int)(S + (255 - S) * (255-V) * sc / 255.0);
							
							if( val > 255 )
							{
								val = 255;
							}

							if( val < 0 )
							{
								val = 0;
							}

							buff_out_mImage[i+1] = (byte)val;
						}

						Idx++;
					}
				}
				else
				{

					int Idx = 0;
					for( int i=0; i<cuiMatDataMaxNum; i+=CONST_RGB )
					{
						int maskNum = buff_in_mMask[Idx] & 0xff;
						if( maskNum > 0 )
						{
							int S = buff_out_mImage[i + 1] & 0xff;

							int V = buff_out_mImage[i + 2] & 0xff;

							double sc = maskNum * tmpParam;

							// With sc negative, S shrinks proportionally. Example: mask 255, param
							// -0.5 halves S.
							int val = (int)(S + S * sc);

							if( val > 255 )
							{
								val = 255;
							}

							if( val < 0 )
							{
								val = 0;
							}

							buff_out_mImage[i+1] = (byte)val;

							// Brighten slightly as saturation is reduced
							val = (int)(V + S * V / 510.0 * sc);

							if( val > 255 )
							{
								val = 255;
							}

							if( val < 0 )
							{
								val = 0;
							}

							buff_out_mImage[i+2] = (byte)val;
						}

						Idx++;
					}

				}

				buff_in_mMask = null;

				out_mImage = SetPixcelData( in_mImage.rows(), in_mImage.cols(), CvType.CV_8UC3, buff_out_mImage );
				buff_out_mImage = null;

				Imgproc.cvtColor( out_mImage, out, Imgproc.COLOR_HSV2BGR );

				if( in_mImage.channels() == 3 )
				{
					out_mImage.release();
					out_mImage = out.clone();
					
				}
				else if( in_mImage.channels() == 4 )
				{
					out_mImage.release();
					Imgproc.cvtColor( out, out_mImage, Imgproc.COLOR_BGR2BGRA );
				}

			}
			catch( SDIC_Exception e )
			{
				errCode = e.mCode;
			}
			catch( CvException e )
			{
				errCode = -100;
			}
			catch( Exception e )
			{
				errCode = -400;
			}
		}
		
		if( !out.empty() )
		{
			out.release();
		}
		
		if( errCode != 0 )
		{
			if( !out_mImage.empty() )
			{
				out_mImage.release();
			}
		}
		else
		{
			out_mImage.copyTo( out_Image );
			out_mImage.release();
		}

		return errCode;
	}
 
	/**
	 * The order of the checks decides the code: empty (-2), non-continuous (-3), size mismatch
	 * (-5), then wrong channel count (-4). The flat byte loops elsewhere rely on these shapes.
	 */
	private static int CheckImage( Mat in_OriginalImage, Mat in_MaskImage )
	{
		int errCode = 0;
		
		if( in_OriginalImage.empty() || in_MaskImage.empty() )
		{
			errCode = -2;
		}
		else if( !in_OriginalImage.isContinuous() || !in_MaskImage.isContinuous() )
		{
			errCode = -3;
		}
		else if( in_MaskImage.size().width != in_OriginalImage.size().width || in_MaskImage.size().height != in_OriginalImage.size().height )
		{
			errCode = -5;
		}
		else if( in_MaskImage.channels() != 1 || !( in_OriginalImage.channels() == 3 || in_OriginalImage.channels() == 4 ) )
		{
			errCode = -4;
		}
		else
		{
			errCode = 0;
		}

		return errCode;
	}
	
	/**
	 * Euclidean distance between the two points.
	 */
	private static double LengthBw2Point( Point target, Point center )
	{
		double Xd = center.x - target.x;
		double Yd = center.y - target.y;
		
		return Math.sqrt( Xd * Xd + Yd * Yd );
	}

	/**
	 * Each cell holds its distance from the centre as a fraction of Diameter, scaled to 0..255.
	 * Example: R=5, D=11: the centre is 0, a distance of 5 gives 116, and a corner (7.07) gives
	 * 164.
	 */
	private static byte[] MakeBlurFilter( int R, int Diameter )
	{
		byte[] buff_img = new byte[Diameter * Diameter];

		Point center = new Point( R, R );

		int rowMax = Diameter;
		int colMax = Diameter;

		for( int r=0; r<rowMax; r++ )
		{
			for( int c=0; c<colMax; c++ )
			{
				double length = LengthBw2Point( new Point( c, r ), center );
		    	
				if( length > Diameter )
				{
					length = Diameter;
				}

				int bytelength = (int)( length / (double)Diameter * 255.0f + 0.5f ) & 0xff;
				
				buff_img[r*colMax+c] = (byte)bytelength;
			}
		}

		return buff_img;
	}

	/**
	 * Clamps an int into the byte range 0..255.
	 */
	private static int saturate_cast( int val ){
		
		if( val > 255 )
		{
			val = 255;
		}
		
		if( val < 0 )
		{
			val = 0;
		}
		return val;
	}

	private static void PutPixcelData( Mat mat, int row, int col, byte[] buff )
	{
		mat.put( row, col, buff );
	}

	public static Mat SetPixcelData( int rows, int cols, int type, byte[] buff )
	{
		Mat mat = new Mat( rows, cols, type );
		mat.put( 0, 0, buff );
		return mat;
	}

	/**
	 * Copies rows*cols*channels bytes, row-major from (0,0), into a new array. Edits to that array
	 * reach the Mat only through put.
	 */
	public static byte[] GetPixcelData( Mat mat )
	{
		int rows = mat.rows();
		int cols = mat.cols();
		int channel = mat.channels();

		byte[] buff = new byte[rows*cols*channel];
		mat.get( 0, 0, buff );

		return buff;
	}
	
	/**
	 * Sized like GetPixcelData but left zero-filled, without reading the Mat.
	 */
	public static byte[] MakePixcelData( Mat mat )
	{
		int rows = mat.rows();
		int cols = mat.cols();
		int channel = mat.channels();
		
		byte[] buff = new byte[rows*cols*channel];

		return buff;
	}
	
	/**
	 * Logs heap max, total, free and used in MB under the tag LogMemory, followed by the caller's
	 * label.
	 */
	private static void LogMemory( String id )
	{
		Runtime runtime = Runtime.getRuntime();
		float max = runtime.maxMemory();
		float total = runtime.totalMemory();
		float free = runtime.freeMemory();
		float used = total - free;

		Log.d( "LogMemory", String.format( "max:%.2fMB total:%.2fMB free:%.2fMB used:%.2fMB %s", max / (1024 * 1024f), total / (1024 * 1024f), free / (1024 * 1024f), used / (1024 * 1024f), id ) );
	}
}
