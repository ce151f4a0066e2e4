/*
 * Adapts a list of camera sizes to Iterable<SizeWrapper>, so other code reads width and height
 * through SizeWrapper. Each iterator walks the held list by index and wraps one element per next
 * call, and the list itself is kept by reference, not copied.
 */
package com.epson.cameracopy.device;

import android.hardware.Camera;

import java.util.Iterator;
import java.util.List;

/**
 * Camera.Size Listを内部で所有し、SizeWrapperを返すためのクラス
 *
 */
public class CameraSizeList implements Iterable<SizeWrapper> {
    List<Camera.Size> mCameraSizeList;
    
    public CameraSizeList(List<Camera.Size> cameraSizeList) {
        mCameraSizeList = cameraSizeList;
    }
    
    @Override
    public Iterator<SizeWrapper> iterator() {
        return new Iterator<SizeWrapper>() {
            // Each iterator has its own position and starts at the first size.
            int mIndex = 0;
            
            @Override
            public boolean hasNext() {
                return mIndex < mCameraSizeList.size();
            }

            // Does nothing, so the list is never changed through the iterator.
            @Override
            public void remove() {
            }

            @Override
            public SizeWrapper next() {
                // Past the end this returns null.
                CameraSizeWarpper next = null;
                if (mIndex < mCameraSizeList.size()) {
                    Camera.Size cameraSize = mCameraSizeList.get(mIndex);
                    ++mIndex;
                    next = new CameraSizeWarpper(cameraSize);
                }
                return next;
            }
        };
    }
    
    /**
     * Reads width and height from the wrapped Camera.Size on each call.
     */
    public static class CameraSizeWarpper implements SizeWrapper {
        Camera.Size mCameraSize;
        
        public CameraSizeWarpper(Camera.Size size) {
            assert size != null;
            mCameraSize = size;
        }
        
        @Override
        public int getWidth() {
            return mCameraSize.width;
        }

        @Override
        public int getHeight() {
            return mCameraSize.height;
        }
    }
}
