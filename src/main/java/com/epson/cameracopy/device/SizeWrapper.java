/*
 * Minimal width-and-height view that PreviewResolutionSelector reads when scoring preview sizes.
 */
package com.epson.cameracopy.device;

// 画像サイズ(幅・高さ)を表すインタフェース
interface SizeWrapper{
    int getWidth();
    int getHeight();
}
