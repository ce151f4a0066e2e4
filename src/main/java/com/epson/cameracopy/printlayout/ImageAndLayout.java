/*
 * Renders a source image file into a print-sized bitmap from a placement chosen in a layout area:
 * a target size, an offset and a quarter-turn rotation, measured against the layout area's own
 * size. createPrintData reads the file, flattens any alpha channel and optionally turns the image
 * gray. getTransMat then scales the layout values by the ratio of the printable area to the layout
 * area, builds a 2x3 affine matrix with getTransformMat and, if printing needs it, turns that
 * matrix a further quarter turn with getPrintMat. The image is warped onto a white background in
 * horizontal bands 512 rows high; each band is written as a BMP next to the output file, and
 * SimpleBmpMerger joins the bands into the final file. makePrintImageMat makes the same picture as
 * one Mat in memory, and the setters must run before either path.
 */
package com.epson.cameracopy.printlayout;

import android.os.Parcel;
import android.os.Parcelable;

import com.epson.cameracopy.alt.SimpleBmpMerger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 *
 * このクラスは、レイアウトエディタにセットされた情報から、作成された
 * レイアウトにしたがって出力イメージを作成するためのクラスです。
 *
 *
 * レイアウトエディタでは、画像の全体を拡大縮小して回転する変換ができるので、その結果から
 * レイアウトの移動、拡大縮小パラメータが指定されます。
 *
 * このクラスでは、そのパラメータを使って、出力イメージを作成します。
 *
 */
/**
 * This class is for layouting data contain
 * printable area, contain area and rotation
 * and making write file for print image.
 *
 * The member value is set by outside class.
 */

public class ImageAndLayout implements Parcelable{


    // 出力イメージに着陸させるための矩形
    private int mPrintableAreaWidth;
    /**
     * Size of the layout editor's area. getExRate divides the printable area by it, so both values
     * must be positive before any output is made; otherwise the rates stay 1.
     */
    private int mPrintableAreaHeight;

    // 変換対象の元画像のファイル名(ファイルで保持しておいて、出力をファイルで行う)
    private String mOrgFilename;

    // 変換対象元画像を変換(回転の前処理)した後の位置
    private double mPrintTargetWidth;
    /**
     * Size of the placed image inside the layout area, already in its rotated orientation: for a
     * quarter turn, getTransformMat matches this width against the source height.
     */
    private double mPrintTargetHeight;
    /**
     * Top-left corner of the placed image in layout-area units; getTransMat scales it by the same
     * rates as the size.
     */
    private double mOffsetX;
    private double mOffsetY;

    // 変換対象の元画像の回転の設定(90度単位の回転数。下位2ビットのみ使用する)
    private int mRotation;

    // static load lib
    // アフィン変換で画像を変換するためのライブラリ(openCV)をロードします。
    static {
        // Runs once when the class loads, before any Mat here is created, because the OpenCV Java
        // classes call into this native library.
        System.loadLibrary("opencv_java");
    }

    // アフィン変換のときに使う補間の手法。
    // デフォルトはバイキュービックですが、この値を設定して補間手法を変更することができます。
    private int mInterpolation = Imgproc.INTER_CUBIC;

    // 引数なしのコンストラクタ
    public ImageAndLayout(){
    }

    // parcelable処理用のコンストラクタ
    private ImageAndLayout(Parcel in) {

        // 出力イメージに着陸させるための矩形
        mPrintableAreaWidth = in.readInt();
        // Fields are read in exactly the order writeToParcel writes them, so changing one without
        // the other shifts every later value. mInterpolation is not in the parcel, so a copy made
        // from a parcel uses INTER_CUBIC.
        mPrintableAreaHeight = in.readInt();

        // 変換対象の元画像のファイル名
        mOrgFilename = in.readString();

        // 拡大縮小、回転のパラメータ
        mPrintTargetWidth = in.readDouble();
        mPrintTargetHeight = in.readDouble();
        mOffsetX = in.readDouble();
        mOffsetY = in.readDouble();
        mRotation = in.readInt();
    }

    // parcelable用の処理、内容物はなにもなし
    @Override
    public int describeContents() {
        return 0;
    }

    // parcelable用
    // クラスのすべての内容物をパーセルに書き出す。
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // 出力イメージに着陸させるための矩形
        dest.writeInt(mPrintableAreaWidth);
        // The write order here must match the read order in the Parcel constructor.
        dest.writeInt(mPrintableAreaHeight);

        // 変換対象の元画像のファイル名
        dest.writeString(mOrgFilename);

        // 拡大縮小、回転のパラメータ
        dest.writeDouble(mPrintTargetWidth);
        dest.writeDouble(mPrintTargetHeight);
        dest.writeDouble(mOffsetX);
        dest.writeDouble(mOffsetY);
        dest.writeInt(mRotation);

    }

    // parcelable 用
    public static final Parcelable.Creator<ImageAndLayout> CREATOR
            = new Parcelable.Creator<ImageAndLayout>() {
        public ImageAndLayout createFromParcel(Parcel in) {
            return new ImageAndLayout(in);
        }

        public ImageAndLayout[] newArray(int size) {
            return new ImageAndLayout[size];
        }
    };

    /**
     *
     * [public]設定メソッドシリーズ
     *
     *
     */

    // レイアウトの結果, 出力画像を着陸させたい領域の幅、高さのセット
    // アフィン変換の結果、出力イメージは、左上に(0, 0)を持つ矩形に着陸させる。
    public void setLayoutAreaSize(int width, int height){
        // These values become the divisors in getExRate: with 620x877 and a printable area of
        // 2480x3508, both rates come out as 4.0.
        this.mPrintableAreaWidth = width;
        this.mPrintableAreaHeight = height;
    }

    // アフィン変換のパラメータのセット
    public void setLayout(double width, double height, double offsetX, double offsetY, int rotation){

        // Width and height are the placed image's size in layout units after rotation, and the
        // offsets place its top-left corner. Only the low two bits of rotation are used later, so
        // 5 acts as 1 and -1 acts as 3.
        this.mPrintTargetWidth = width;
        this.mPrintTargetHeight = height;

        this.mOffsetX = offsetX;
        this.mOffsetY = offsetY;

        this.mRotation = rotation;
    }

    // アフィン変換元の画像として、ファイルのためのストレージから読み出したいときに、そのファイル名を設定する。
    public void setOrgFileName(String fileName){
        // createPrintData reads this path with imread each time it runs, so the file must still
        // exist then.
        this.mOrgFilename = fileName;
    }

    /**
     *
     * [ public, package local] 実行時以外では使わないメソッドシリーズ
     *
     */

    // 元画像の3頂点と、回転後に対応する出力先の3頂点からアフィン変換行列を作成する。
    static Mat getTransformMat0(final Size printImageSize, final Size orgImageSize,
                                double printOffsetX, double printOffsetY, final int rotation){
        // Maps three source corners to the corners they occupy after the quarter turn.
        // getAffineTransform then solves the unique 2x3 matrix for those three point pairs, so the
        // scaling comes from the target size.
        double moveX = printOffsetX;
        double moveY = printOffsetY;
        double targetPrintWidth = printImageSize.width;
        double targetPrintHeight = printImageSize.height;

        MatOfPoint2f src = new MatOfPoint2f(new Point(0.0, 0.0), new Point(0.0, orgImageSize.height),
                new Point(orgImageSize.width, 0.0));
        MatOfPoint2f dst;
        // Case 1 sends the source top-left to the target's top-right and the source bottom-left to
        // its top-left, which is a clockwise quarter turn. Case 2 sends the top-left to the
        // bottom-right (a half turn), and case 3 sends it to the bottom-left.
        switch(rotation & 0x3) {
            case 1:
                dst = new MatOfPoint2f(new Point(targetPrintWidth + moveX, 0.0 + moveY),
                        new Point(0.0 + moveX, 0.0 + moveY),
                        new Point(targetPrintWidth + moveX, targetPrintHeight + moveY));
                break;
            case 2:
                dst = new MatOfPoint2f(new Point(targetPrintWidth + moveX, targetPrintHeight + moveY),
                        new Point(targetPrintWidth + moveX, 0.0 + moveY),
                        new Point(0.0 + moveX, targetPrintHeight + moveY));
                break;
            case 3:
                dst = new MatOfPoint2f(new Point(0.0 + moveX, targetPrintHeight + moveY),
                        new Point(targetPrintWidth + moveX, targetPrintHeight + moveY),
                        new Point(0.0 + moveX, 0.0 + moveY));
                break;
            default: // 0度回転
                dst = new MatOfPoint2f(new Point(0.0 + moveX, 0.0 + moveY),
                        new Point(0.0 + moveX, targetPrintHeight + moveY),
                        new Point(targetPrintWidth + moveX, 0.0 + moveY));
                break;
        }

        // The point matrices hold native memory, so they are released here; the caller must
        // release the returned matrix.
        Mat transform = Imgproc.getAffineTransform(src, dst);
        src.release();
        dst.release();

        return transform;
    }

    // getTransformMat0と同じ変換行列を作成する(拡大率と補正値は計算するが使用しない)。
    static Mat getTransformMat1(final Size printImageSize, final Size orgImageSize,
                                double printOffsetX, double printOffsetY, final int rotation){
        double moveX = printOffsetX;
        double moveY = printOffsetY;
        double targetPrintWidth = printImageSize.width;
        double targetPrintHeight = printImageSize.height;

        double exX = printImageSize.width / orgImageSize.width;
        double exY = printImageSize.height / orgImageSize.height;
        int exCorrectX = (int)(exX / 2);
        int exCorrectY = (int)(exY / 2);

        MatOfPoint2f src = new MatOfPoint2f(new Point(0.0, 0.0), new Point(0.0, orgImageSize.height),
                new Point(orgImageSize.width, 0.0));
        MatOfPoint2f dst;
        switch(rotation & 0x3) {
            case 1:
                dst = new MatOfPoint2f(new Point(targetPrintWidth + moveX, 0.0 + moveY),
                        new Point(0.0 + moveX, 0.0 + moveY),
                        new Point(targetPrintWidth + moveX, targetPrintHeight + moveY));
                break;
            case 2:
                dst = new MatOfPoint2f(new Point(targetPrintWidth + moveX, targetPrintHeight + moveY),
                        new Point(targetPrintWidth + moveX, 0.0 + moveY),
                        new Point(0.0 + moveX, targetPrintHeight + moveY));
                break;
            case 3:
                dst = new MatOfPoint2f(new Point(0.0 + moveX, targetPrintHeight + moveY),
                        new Point(targetPrintWidth + moveX, targetPrintHeight + moveY),
                        new Point(0.0 + moveX, 0.0 + moveY));
                break;
            default: // 0度回転
                dst = new MatOfPoint2f(new Point(0.0 + moveX, 0.0 + moveY),
                        new Point(0.0 + moveX, targetPrintHeight + moveY),
                        new Point(targetPrintWidth + moveX, 0.0 + moveY));
                break;
        }

        Mat transform = Imgproc.getAffineTransform(src, dst);
        src.release();
        dst.release();

        return transform;
    }

    // アフィン変換用の行列の作成
    // 出力イメージサイズ(拡大/縮小後)、入力イメージサイズ、出力イメージの着陸画像の中での出力イメージの左上、回転指定
    // のパラメータをもとに、入力イメージから着陸画像内部の目的の位置に、出力イメージを着陸させるためのアフィン変換行列を作成する。
    static Mat getTransformMat(final Size printImageSize, final Size orgImageSize,
                               double printOffsetX, double printOffsetY, final int rotation){
        double exX;
        double exY;

        // 拡大率を求める。90度/270度回転の場合は元画像の幅と高さを入れ替えて計算する。
        if((rotation & 1) == 0){
            // For an even rotation the source width stretches to the print width. For an odd one
            // the image is turned, so the source height becomes the print width. Example: a
            // 1000x500 source at rotation 1 with print size 1500x3000 gives exX = 1500/500 = 3 and
            // exY = 3000/1000 = 3.
            exX = printImageSize.width / orgImageSize.width;
            exY = printImageSize.height / orgImageSize.height;
        }else{
            exX = printImageSize.width / orgImageSize.height;
            exY = printImageSize.height / orgImageSize.width;
        }

        // 拡大率の半分(整数部分)を位置の補正値とする。
        int exCorrectX = (int)(exX / 2);
        // With exX 3 the correction is 1, so in the unrotated case source column 0 lands at output
        // column offsetX+1, the middle of the three columns it spans. Any scale below 2 gives a
        // correction of 0.
        int exCorrectY = (int)(exY / 2);

        // 回転(90度単位)ごとに、拡大縮小・回転・移動を行う2x3のアフィン行列を作成する。
        Mat trunsMat;
        switch(rotation & 0x3) {
            case 1:
                // Row 0 gives x' = -exX*y + width + offsetX - corr - 1 and row 1 gives y' = exY*x
                // + offsetY + corr. With width 300, exX 3 and offset 0, source row 0 lands at
                // column 298 and the last of 100 rows lands at column 1.
                trunsMat = new3x2Mat(0, -exX, printImageSize.width + printOffsetX - exCorrectX - 1,
                        exY, 0, printOffsetY + exCorrectY);
                break;
            case 2:
                // Both axes are negated, so source (0,0) goes to the bottom-right corner, less the
                // same correction and one pixel.
                trunsMat = new3x2Mat(-exX, 0, printImageSize.width + printOffsetX - exCorrectX - 1,
                        0, -exY, printImageSize.height + printOffsetY - exCorrectY - 1);
                break;
            case 3:
                // Here x' = exX*y + corr + offsetX and y' = -exY*x + height + offsetY - corr - 1,
                // so source column 0 goes to the bottom edge and source row 0 to the left edge.
                trunsMat = new3x2Mat(0, exX, exCorrectX + printOffsetX,
                        -exY, 0, printImageSize.height + printOffsetY - exCorrectY - 1);
                break;
            default: // 0度回転
                // Plain scale and shift: x' = exX*x + offsetX + corr and y' = exY*y + offsetY +
                // corr.
                trunsMat = new3x2Mat(exX, 0, printOffsetX + exCorrectX, 0, exY, printOffsetY + exCorrectY);
                break;
        }

        return trunsMat;

    }

    // 2行3列(CV_64F)の行列を作成する。
    static Mat new3x2Mat(double x0y0, double x0y1, double x1y0, double x1y1, double x2y0, double x2y1){

        // The anonymous subclass's initializer fills the matrix right after the 2x3 CV_64F
        // allocation. The first three arguments become row 0 and the last three row 1, the a, b, c
        // / d, e, f layout that warpAffine reads as x' = a*x + b*y + c.
        Mat trunsMat = new Mat( 2, 3, CvType.CV_64F){
            {
                put(0, 0, x0y0, x0y1, x1y0 );
                put(1, 0, x1y1, x2y0, x2y1 );
            }
        };

        return trunsMat;

    }

    // 拡大縮小後の出力イメージのサイズの取得
    Size getPrintImageSize(final double[] rate){

        // Scales the layout-unit target size by the rates: a 300x200 target at rate 4.0 becomes
        // 1200x800 output pixels.
        assert rate != null && rate[0] > 0.0 && rate[1] > 0.0;

        double printImageWidth = mPrintTargetWidth * rate[0];
        double printImageHeight = mPrintTargetHeight * rate[1];

        Size size = new Size(printImageWidth, printImageHeight);

        return size;
    }

    // printRotationが1のとき、アフィン行列を90度回転させたものを取得する。それ以外は複製を返す。
    Mat getPrintMat(final int[] printableArea, final int printRotation, final Mat orgTransMat){


        // Only 0 or 1 is expected; any other value takes the copy branch.
        assert printRotation == 0 || printRotation == 1;

        Mat printMat;
        if ( printRotation == 1) {
            printMat = new Mat(2, 3, CvType.CV_64F);
            // New row 0 is minus old row 1 plus the printable width, and new row 1 is old row 0. A
            // point the layout put at (x, y) therefore ends at (printableArea[0] - y, x), so the
            // layout's top edge becomes the right edge of the page.
            printMat.put(0, 0, orgTransMat.get(1, 0)[0] * (-1));
            printMat.put(0, 1, orgTransMat.get(1, 1)[0] * (-1));
            printMat.put(0, 2, orgTransMat.get(1, 2)[0] * (-1) + printableArea[0]);
            printMat.put(1, 0, orgTransMat.get(0, 0)[0]);
            printMat.put(1, 1, orgTransMat.get(0, 1)[0]);
            printMat.put(1, 2, orgTransMat.get(0, 2)[0]);
        }else{
            // Cloned so the caller can release the input and the result independently.
            printMat = orgTransMat.clone();
        }

        return printMat;
    }

    // 出力イメージを作成するパブリックメソッド
    public Mat makePrintImageMat(final Mat orgMat, final int printRotation, final int[] printableArea){


        // 出力イメージをかくための変換行列の作成
        assert printableArea != null && printableArea[0] > 0 && printableArea[1] > 0;

        // These checks run only when assertions are enabled; the code below does not repeat them.
        assert mPrintableAreaWidth > 0 && mPrintableAreaHeight > 0;

        // The matrix maps source pixels straight to output pixels, including layout scaling, both
        // rotations and the offset. It is released once warpAffine has used it, and the caller
        // owns the returned Mat.
        Mat orgTransMat = getTransMat(orgMat, printRotation, printableArea);

        // 出力イメージを作成
        // まずは(printableArea[0], printableArea[1])のサイズの空のイメージを用意する。
        final Mat resMat = new Mat(printableArea[1], printableArea[0], orgMat.type());

        // 当然白地の背景
        Imgproc.warpAffine(orgMat, resMat, orgTransMat, resMat.size(), mInterpolation, Core.BORDER_CONSTANT,
                new Scalar(255.0, 255.0, 255.0, 255.0));

        // 変換用の行列の解放
        orgTransMat.release();

        // 出力イメージの作成、戻り値としてこのイメージを返す。
        return resMat;
    }

    /**
     * 拡大、アフィン変換後の結果の出力イメージの、１ピクセルが何pixelに相当するか、比率を取得する。
     * @return [0] = x axis の値。[1] =y の値
     */
    double[] getExRate(final int[] printableArea){
        // The defaults of 1.0 are returned when no area is given or the layout size is not
        // positive.
        double[] rate = {1.0, 1.0};

        // 出力イメージに着陸させたい矩形が指定されていないときは１倍スケールとする。
        if(printableArea != null && printableArea.length >= 2 ) {

            // レイアウト領域のサイズがセッターで設定されていることを前提とする。
            assert (mPrintableAreaWidth > 0 && mPrintableAreaHeight > 0);

            assert (printableArea[0] > 0 && printableArea[1] > 0);
            // The area is expected in portrait form, with the width not above the height.
            assert (printableArea[0] <= printableArea[1]);

            if (mPrintableAreaWidth > 0 && mPrintableAreaHeight > 0) {
                // The x and y rates are separate, so an area whose aspect differs from the layout
                // stretches the image unevenly; 2480/620 gives 4.0.
                rate[0] = (double) printableArea[0] / mPrintableAreaWidth;
                rate[1] = (double) printableArea[1] / mPrintableAreaHeight;
            }
        }

        return rate;

    }

    /**
     * Renders one horizontal band of the full output and writes it to outFile, returning false if
     * warpAffine throws or imwrite reports failure. The shared matrix is cloned so the caller's
     * copy keeps its original translation for the next band.
     */
    private boolean affineBand(final Mat orgImg, final Mat allTransMat, final int outWidth, final int outHeight, final int offsY, File outFile){

        final Mat trans = allTransMat.clone();

        final Mat outImg = new Mat();

        final Size outSize = new Size(outWidth, outHeight);

        //　移動量をアフィン行列に追加する。
        double yMove = trans.get(1, 2)[0];
        // Subtracting the band's top row from the y translation shifts the image up: with offsY
        // 1024, full-output row 1024 becomes row 0 of this band.
        trans.put(1, 2, new double[]{yMove - offsY});

        // 出力するための変換を行う
        Mat monoMat = null;
        try {
            Imgproc.warpAffine(orgImg, outImg, trans, outSize, mInterpolation, Core.BORDER_CONSTANT,
                    new Scalar(255.0, 255.0, 255.0, 255.0));

            // A one-channel source gives a one-channel band, which is widened to three equal
            // channels before writing, so every band file has 24-bit pixels.
            if(orgImg.type()== CvType.CV_8UC1){
                monoMat = make24BitMatFromGrayMat(outImg);
                if(Imgcodecs.imwrite(outFile.toString(), monoMat ) == false){
                    return false;
                }
            }else {
                if(Imgcodecs.imwrite(outFile.toString(), outImg) == false ){
                    return false;
                }
            }

        } catch (Exception e) {
            // Any exception during the warp or the write counts as failure; the finally block
            // still frees the native matrices.
            return false;

        } finally{

            trans.release();
            outImg.release();
            if(monoMat != null){
                monoMat.release();
            }

        }

        return true;
    }

    /**
     * 高さ512毎の帯画像ファイルを作成する。
     *
     * @param orgMat
     * @param printRotation
     * @param printableArea
     * @param outDir
     * @param bandFiles 作成した帯画像ファイルを先頭に追加していくリスト
     * @return 異常なければtrue
     */
    private boolean makeBandImageFile(final Mat orgMat, final int printRotation,
                                      final int[] printableArea, String outDir, LinkedList<File> bandFiles){

        assert printableArea != null && printableArea[0] > 0 && printableArea[1] > 0;

        assert mPrintableAreaWidth > 0 && mPrintableAreaHeight > 0;

        // Band height in output rows; only the last band may be shorter.
        final int HEIGHT_UNIT = 512;

        // One matrix for the whole page is built once and shifted per band by affineBand; it is
        // released on every exit path below.
        Mat allOrgTransMat = getTransMat(orgMat, printRotation, printableArea);

        int i = 0;
        int offsY = 0;
        // The loop stops while at least one row remains, so the last band is 1 to 512 rows high.
        // For a height of 1200 it writes bands at 0 and 512, then a last band of 176 rows at 1024;
        // for exactly 1024 the last band is the full second 512 rows.
        for(; offsY + HEIGHT_UNIT < printableArea[1]; offsY += HEIGHT_UNIT) {

            // [1] 出力ファイルパスを作成
            File outFile = new File(outDir, "bo" + i + ".bmp");

            // 結果は戻り値とファイルの有無で判定する
            boolean bandRes = affineBand(orgMat, allOrgTransMat, printableArea[0], HEIGHT_UNIT, offsY, outFile);

            // Each full band needs both a successful write and its file afterwards; a file of the
            // same name left by an earlier print does not count when the write failed.
            if(bandRes == false || outFile.exists() == false) {
                allOrgTransMat.release();
                return false;
            }

            // addFirst leaves the list in reverse order, bottom band first, and that is the order
            // the merger receives.
            bandFiles.addFirst(outFile);

            i++;

        }

        // [1] 出力ファイルパスを作成
        File outFile = new File(outDir, "bo" + i + ".bmp");
        int amariHeight = printableArea[1] - offsY;

        // The last band is checked only by the return value of affineBand.
        boolean lastRes = affineBand(orgMat, allOrgTransMat, printableArea[0], amariHeight, offsY, outFile);
        allOrgTransMat.release();
        if(lastRes == false){
            return false;
        }

        bandFiles.addFirst(outFile);

        return true;
    }

    private boolean makePrintImageFile(final Mat orgMat, final int printRotation,
                                       final int[] printableArea, String writeFileName){

        File lastFile = new File(writeFileName);

        // Band files go in the same directory as the final file, named bo0.bmp, bo1.bmp and so on,
        // so files from an earlier run there are overwritten.
        String outDir = lastFile.getParent();

        LinkedList<File> bandFiles = new LinkedList<File>();

        // Stops before merging if any band fails.
        if(makeBandImageFile(orgMat, printRotation, printableArea, outDir, bandFiles) == false){
            return false;
        }

        // ファイルを結合する。
        if(SimpleBmpMerger.margeBmpFile(writeFileName, bandFiles.iterator()) == false){
            return false;
        }

        return true;
    }

    /**
     * Returns true only when the bands are written and merged. On any failure, including
     * OutOfMemoryError, the file at outFileName is deleted.
     */
    public boolean createPrintData(final String outFileName,
                                   final boolean monoMode, final int[] printableAreaSize,
                                   final int printRotation) {

        // ファイルの書き出し
        Mat orgMat = null;
        Mat printMat = null;
        boolean writeRes = false;
        try {

            // IMREAD_UNCHANGED keeps an alpha channel if the file has one, which the
            // 4-channel branch below depends on.
            final Mat tempMat = Imgcodecs.imread(mOrgFilename, Imgcodecs.IMREAD_UNCHANGED); // BGRA

            // 完成イメージはopaqueとする。Alphaチャンネルがある場合は、
            // BGRの各チャンネルにアルファ値を掛けてからAlphaチャンネルを削除する。
            if(tempMat.channels() == 4){

                // ## [0] 1個の4チャンネル行列を、4つの１チャンネル行列に分割します。
                List<Mat> matListBgra = new ArrayList<Mat>();
                // Splitting gives four one-channel Mats in B, G, R, A order, because imread
                // returns channels in BGR order.
                Core.split(tempMat, matListBgra);
                tempMat.release(); // 4チャンネル行列は不要になったので解放します。

                // ## [1] Alphaチャンネルを32ビット浮動小数点数に変換して、BGRAのリストから削除する。
                Mat matAlpha32f = new Mat();
                // The alpha plane is converted to float first, so the later scaling by 1/255 keeps
                // fractions instead of rounding to 0 or 1.
                matListBgra.get(3).convertTo(matAlpha32f, CvType.CV_32F);
                matListBgra.get(3).release();
                matListBgra.remove(3);

                // ## [2] Alphaを[0-1]の範囲に正規化し、それを3チャンネル分並べた行列を作成します。
                matAlpha32f.convertTo(matAlpha32f, CvType.CV_32F, 1.0 / 255.0);
                // Alpha is divided by 255, so an opaque pixel keeps its colour and alpha 128 halves
                // it.
                List<Mat> matList = new ArrayList<Mat>();
                // The same alpha Mat is added three times, so merge builds one three-channel plane
                // whose channels all equal alpha, matching the colour image element by element for
                // mul.
                for (int i = 0; i < 3; i++) {
                    matList.add(matAlpha32f);
                }
                Mat matAlpha32fc3 = new Mat();
                Core.merge(matList, matAlpha32fc3);
                matAlpha32f.release();

                // ## [3] 3チャンネル画像を32ビット浮動小数点数形式に変換
                Mat matImg1_rgb = new Mat();
                Mat matImg1_32f = new Mat();
                Core.merge(matListBgra, matImg1_rgb);
                matListBgra.get(0).release();
                matListBgra.get(1).release();
                matListBgra.get(2).release();
                matImg1_rgb.convertTo(matImg1_32f, CvType.CV_32F);
                matImg1_rgb.release();

                // ## [4] 浮動小数点型で、画像にアルファ値を掛けます。
                Mat matSrc1 = matImg1_32f.mul(matAlpha32fc3);
                matImg1_32f.release();
                matAlpha32fc3.release();

                // ## [5] 8ビット符号なし整数型に画像を戻して終了です。
                orgMat = new Mat();
                // Converting back to 8-bit saturates. A fully transparent pixel becomes black (0,
                // 0, 0), since each of its channels was multiplied by 0.
                matSrc1.convertTo(orgMat, CvType.CV_8UC3);
                matSrc1.release();

            }else{ // それ以外のときは、そのまま使用する。
                // Images with one or three channels pass through unchanged, and an unreadable file
                // gives an empty Mat that also lands here.
                orgMat = tempMat;
            }

            if(monoMode) {

                // 一度グレーイメージに変換して、もう一度3チャンネルのイメージに戻す。
                Imgproc.cvtColor(orgMat, orgMat, Imgproc.COLOR_BGR2GRAY);
                // Returning to three channels keeps the later band writes on the colour path,
                // while each pixel now holds equal B, G and R values.
                Imgproc.cvtColor(orgMat, orgMat, Imgproc.COLOR_GRAY2BGR, 3);

            }

            // printableAreaSize is passed on as given, width first, then height.
            writeRes = makePrintImageFile(orgMat, printRotation, printableAreaSize, outFileName);

        }catch (OutOfMemoryError e) {
            // 失敗として扱う(writeResはfalseのまま)
        }catch (Exception e) {
            // 失敗として扱う(writeResはfalseのまま)
        }finally {
            // In the pass-through branch orgMat is the same object imread returned, so this single
            // release covers it.
            if(orgMat != null){
                orgMat.release();
            }
            if(printMat != null){
                printMat.release();
            }

            // After a failed run no file is left at outFileName, even one written earlier under
            // the same name.
            if(writeRes == false) {
                File outFile = new File(outFileName);
                if (outFile.exists()) {
                    outFile.delete();
                }
            }

        }

        return writeRes;
    }

    /**
     * 1チャンネルのグレー画像から、3チャンネルとも同じ値を持つ画像を作成する。
     *
     * @param graymat 8ビット1チャンネルのグレーイメージ
     * @return 同じ幅、高さを持つ8ビット3チャンネルのイメージ
     */
    Mat make24BitMatFromGrayMat(Mat graymat){

        assert graymat.type() == CvType.CV_8UC1;

        Mat outMat = new Mat(graymat.height(), graymat.width(), CvType.CV_8UC3);

        final List<Mat> srcMats = Arrays.asList(graymat);
        final List<Mat> destMats = Arrays.asList(outMat);
        // The pairs (0,0), (0,1) and (0,2) copy the only source channel into each of the three
        // destination channels.
        MatOfInt fromTo = new MatOfInt(0,0,0,1,0,2);

        // Writes into outMat in place; the caller releases the returned Mat.
        Core.mixChannels(srcMats, destMats, fromTo);


        return outMat;
    }

    private Mat getTransMat(final Mat orgMat, final int printRotation,
                            final int[] printableArea){
        // 印刷時に回転する場合は、出力イメージの着陸画像の幅、高さを入れ替える。
        int[] printableAreaATR = new int[2];
        // For a printing turn, the intermediate layout is built in landscape form with the
        // printable sides swapped, and getPrintMat later turns it back using the unswapped width.
        if ((printRotation & 1) != 0) {
            printableAreaATR[0] = printableArea[1];
            printableAreaATR[1] = printableArea[0];
        } else {
            printableAreaATR[0] = printableArea[0];
            printableAreaATR[1] = printableArea[1];
        }

        // レイアウトの領域に対して、書き出し出力の対象が何倍に拡大縮小されるかの倍率を計算する。
        final double[] rate = getExRate(printableAreaATR);

        // 拡大縮小後の出力イメージ指定
        final Size printImageSize = getPrintImageSize(rate);

        // 着陸矩形の指定場所（出力イメージが貼り付けられる着陸画像の内部座標）を、拡大縮小後の座標値として取得する。
        double printOffsetX = mOffsetX * rate[0];
        // Offsets use the same per-axis rates as the size, so a layout offset of 10 at rate 4.0
        // becomes 40 output pixels.
        double printOffsetY = mOffsetY * rate[1];

        // 元画像の拡大縮小、回転(mRotationの下位2ビット)、移動を行う変換行列を作成する。
        Mat trunsMat = getTransformMat(printImageSize, orgMat.size(), printOffsetX, printOffsetY, mRotation & 3);

        // 印刷時の回転(printRotation)を反映する。
        Mat printTransMat = getPrintMat(printableArea, printRotation, trunsMat);

        // getPrintMat returns a new matrix in both branches, so the intermediate can be freed
        // here.
        trunsMat.release();

        return printTransMat;

    }

    /**
     * Sets the warpAffine interpolation used by both output paths; it is not written to the
     * parcel.
     */
    void setInterpolation(final int interpolation) {
        this.mInterpolation = interpolation;
    }
}
