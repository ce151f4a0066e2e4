package epson.colorcorrection;

/**
 * Common definitions shared by the colour-correction classes (SDIC_PWC, SDIC_BCSC, SDIC_API).
 * Their result codes are written as literals: 0 ok, -1 output is the input, -2 empty image,
 * -3 not continuous, -4 wrong channels, -5 size mismatch, -6 output not empty, -7 bad parameter,
 * -100 OpenCV exception, -400 other error.
 */
public interface SDIC_CommonDefine {
}
