/*
 * An immutable width and height pair that can be handed on wherever a SizeWrapper is expected.
 */
package com.epson.cameracopy.device;

/**
 * A plain width and height.
 */
class SimpleSize implements SizeWrapper {
    private final int mWidth;
    private final int mHeight;

    SimpleSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }
}
