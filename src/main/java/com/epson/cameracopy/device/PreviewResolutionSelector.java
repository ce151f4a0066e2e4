/*
 * Chooses a camera preview resolution from a list of candidate sizes, given a landscape document
 * aspect ratio and the size of the preview frame. selectSize01 keeps only sizes whose aspect is
 * within 0.05 of the document and that fit the frame width, then ranks them by height with
 * getScore01. selectSize02 scores every candidate with getScore03: a height score from getScore02
 * (getScore01 extended down to 200 px) multiplied by an aspect-closeness factor from
 * getAspectScore. The methods are stateless, and both selectors return null for a null list or a
 * document aspect below 1.
 */
package com.epson.cameracopy.device;

import java.util.Iterator;

public class PreviewResolutionSelector {

    /**
     * <p>最適なプレビュー解像度を取得する。<p>
     *
     * <p>原稿のアスペクト比とプレビュー解像度のアスペクト比が一致するものの中から選択する。</p>
     * <ul><li>プレビュー解像度の高さとプレビューを表示する領域の高さによってスコア付けを行う。</li>
     * </ul>
     *
     * @param pictureAspect 原稿のアスペクト比
     * @param previewSizeList プレビュー解像度一覧
     * @param frameWidth プレビューＵＩの幅
     * @param frameHeight プレビューＵＩの高
     * @return スコアが最大のプレビュー解像度、該当するものがなければnull
     */
    static SizeWrapper selectSize01(double pictureAspect,
                                                  Iterable<SizeWrapper> previewSizeList,
                                                  int frameWidth, int frameHeight) {
        SizeWrapper res = null;
        if (previewSizeList != null) {
            if (!(pictureAspect < 1)) {
                // Zero-width placeholder that stays in res until some candidate scores above 0;
                // the check after the loop turns it back into null.
                res = new SimpleSize(0, 0);
                int maxScore = 0;
                for (SizeWrapper size : previewSizeList) {
                    int width = size.getWidth();
                    int height = size.getHeight();
                    // Wider-than-frame sizes are skipped, and the height test keeps the aspect
                    // division below from dividing by zero.
                    if (width <= frameWidth && height > 0) {
                        double previewAspect = (double)width / (double)height;
                        // For example, with a document aspect of 1.414, a 640x480 preview (1.333,
                        // difference 0.081) is rejected.
                        if (Math.abs(previewAspect - pictureAspect) < 0.05) {
                            int score = getScore01(height, frameHeight);
                            // The comparison is strict, so a score of 0 is never picked and ties
                            // keep the earlier size.
                            if (maxScore < score) {
                                maxScore = score;
                                res = size;
                            }
                        }
                    }
                }
                // No candidate passed every filter, so the placeholder is still in res.
                if (res.getWidth() <= 0) {
                    res = null;
                }
            }
        }
        return res;
    }

    /**
     * Scores are 0 outside 400..viewLength, rise 5 per pixel from 9000 at 400 to 10000 at 600, and
     * above 600 fall linearly toward 9000 at viewLength; for example 500 gives 9500, and 720 with
     * viewLength 1080 gives 10000 + 120*-1000/480 = 9750.
     */
    static int getScore01(int length, int viewLength) {
        if (length >= 400 && length <= viewLength) {
            if (length <= 600) {
                return 9000 + (length - 400) * 5;
            }
            else {
                if (viewLength <= 600) {
                    return 10000;
                }
                else {
                    return 10000 + (length - 600) * -1000 / (viewLength - 600);
                }
            }
        }
        else {
            return 0;
        }
    }

    /**
     * <p>最適なプレビュー解像度を取得する。<p>
     *
     * <p>プレビューＵＩのサイズに合わせて、プレビュー解像度の選択を行う。<p>
     *
     * @param pictureAspect 原稿のアスペクト比
     * @param previewSizeItrable プレビュー解像度情報ｲﾃﾚｰﾀ
     * @param frameWidth プレビューＵＩの幅
     * @param frameHeight プレビューＵＩの高
     * @return スコアの極大値に対応するプレビュー解像度、但し、プレビュー解像度情報ｲﾃﾚｰﾀがnullまたは空の場合、
     *         あるいはアスペクト比が1未満の場合、nullを返す
     */
    static SizeWrapper selectSize02(double pictureAspect,
                                                  Iterable<SizeWrapper> previewSizeItrable,
                                                  int frameWidth, int frameHeight) {
        SizeWrapper res = null;
        // 原稿のアスペクト比は横＞縦とする
        if (previewSizeItrable != null && !(pictureAspect < 1)) {
            // プレビューでサポートされるサイズをサーチする。
            Iterator<SizeWrapper> iterator = previewSizeItrable.iterator();
            // An empty list leaves res null.
            if (iterator.hasNext()) {
                // 各候補のスコアを計算する。
                SizeWrapper size = iterator.next();
                // The first candidate seeds both the best score and the result, so a non-empty
                // list always yields a size, even when every score is 0.
                double maxScore = getScore03(size.getWidth(),
                        size.getHeight(),
                        frameWidth, frameHeight, pictureAspect);
                res = size;
                while(iterator.hasNext()) {
                    // 上記の手順と同じ
                    size = iterator.next();
                    double score = getScore03(size.getWidth(),
                            size.getHeight(),
                            frameWidth, frameHeight, pictureAspect);

                    // Strict comparison: on equal scores the earlier candidate wins.
                    if(maxScore < score) {
                        // スコア(極大値)に対応するﾌﾟﾚﾋﾞｭｰﾚｿﾘｭｰｼｮﾝを返却値に取得する。
                        res = size;
                        maxScore = score;
                    }
                }
            }
        }
        return res;
    }

    /**
     * <p>プレビュー解像度の適合度により、スコアを付ける。<p>
     *
     * <ol> 組み合わせ算法:
     *   <li>幅がＵＩの幅以下であれば、高さからスコアを取得する。
     *   <li>高さのスコアにアスペクト比のスコアを掛ける。
     *   <li>幅がＵＩの幅より大きい、あるいは高さのスコアが0以下であれば、0とする。
     * </ol>
     *
     * @param width プレビュー解像度の幅
     * @param height プレビュー解像度の高
     * @param frameWidth プレビューＵＩの幅
     * @param frameHeight プレビューＵＩの高
     * @param pictureAspect 原稿のアスペクト比
     * @return 解像度スコア
     */
    static double getScore03(int width, int height,
                                    int frameWidth, int frameHeight, double pictureAspect) {
        int lengthScore = 0;
        // A width over the frame width leaves lengthScore at 0, which makes the final score 0.
        if (width <= frameWidth) {
            lengthScore = getScore02(height, frameHeight);
        }
        double score = 0;
        // A positive lengthScore implies height >= 200, so the division is safe; e.g. 640x480 in a
        // 1280x720 frame with aspect 1.414 gives 9400 * (1 - 0.5*0.081) ≈ 9019.
        if (lengthScore > 0) {
            double previewAspect = (double)width / (double)height;
            double aspectScore = getAspectScore(previewAspect, pictureAspect);
            score = lengthScore * aspectScore;
        }
        return score;
    }

    /**
     * <p>プレビュー解像度のサイズ(プレビューＵＩサイズとの適合度)のスコアを取得する。<p>
     *
     * @param length 解像度のサイズ
     * @param viewLength プレビューＵＩのサイズ
     * @return スコア
     */
    static int getScore02(int length, int viewLength) {
        int score = getScore01(length, viewLength);
        if(score <= 0) {
            // Heights of 200..399 score (length-200)*45, from 0 up to 8955, and this band ignores
            // viewLength. It always ranks below the 9000 floor of the 400..600 band; e.g. 300
            // gives 4500.
            if(length < 400 && length >= 200) {
                score = (length - 200) * 90 / 2;
            }
            else {
                score = 0;
            }
        }
        return score;
    }

    /**
     * <p>プレビュー解像度のアスペクト比(原稿のアスペクト比との適合度)のスコアを取得する。<p>
     *
     * <ul>
     * <li>アスペクト比相差 0.0 → スコア 1.0.
     * <li>アスペクト比相差 0.2 → スコア 1.0 - 0.5 * 0.2.
     * <li>スコアが0未満になる場合は0.
     * </ul>
     *
     * @param aspect 検討対象のアスペクト比
     * @param pictureAspect 原稿のアスペクト比
     * @return アスペクト比スコア
     */
    static double getAspectScore(double aspect, double pictureAspect) {
        // プレビュー解像度のアスペクト比との差を計算する
        double diff = Math.abs(pictureAspect - aspect);

        // スコア計算
        double val = -0.5 * diff + 1.0;
        // The score reaches 0 once the difference exceeds 2.0; a difference of 0.2 gives 0.9.
        if ( val < 0 ) {
            val = 0;
        }

        return val;
    }
}
