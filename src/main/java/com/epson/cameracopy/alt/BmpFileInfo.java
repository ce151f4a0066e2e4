/*
 * Reads and writes uncompressed BMP files so several images of one width can be stacked into a
 * single output file. An input instance is filled by readParams, which checks the header and
 * records where the pixel data starts and how long it is; transferImageData then streams that data
 * out. An output instance comes from createH0Instance and is opened with prepareAppendData. Each
 * transferImageData(BmpFileInfo) call appends to it and grows its sizes and height through
 * addSize, and updateHeader then writes those totals into the header and closes the file.
 */
package com.epson.cameracopy.alt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Locale;

/**
 * Holds one BMP file's header values; the same fields describe a parsed input or an output being
 * built, and mOfs and mWriteChannel are non-null only between prepareAppendData and updateHeader
 * or closeWriteableChannel.
 */
class BmpFileInfo {
    private String mFileName;
    private int mFileSize;
    private int mDataOffset;
    private int mHeaderSize;
    private int mWidth;
    private int mHeight;
    private int mBitPerPixel;
    private int mImageDataBytes;
    private RandomAccessFile mOfs;
    private FileChannel mWriteChannel;

    /**
     * Parses fileName's header into the fields and returns true only for an uncompressed,
     * single-plane file with zero reserved words, an info header of at least 40 bytes and a stored
     * file size equal to the real length; any failure, I/O errors included, returns false with the
     * fields partly set.
     */
    public boolean readParams(String fileName) {
        mFileName = fileName;

        File fileInf = new File(mFileName);
        long actualFileSize = fileInf.length();

        FileInputStream ifs = null;
        FileChannel inChannel = null;

        try {

            ifs = new FileInputStream(mFileName);
            inChannel = ifs.getChannel();

            // One read into a 512-byte buffer covers the 54-byte header; little-endian order
            // matches the BMP layout.
            ByteBuffer buf = ByteBuffer.allocate(512);
            buf.clear();
            buf.order(ByteOrder.LITTLE_ENDIAN);
            long readBytes = inChannel.read(buf);

            // if read bytes < 30, not bmp
            if (readBytes < 30L) {
                return false;
            }

            buf.flip();
            Byte b0 = buf.get();
            Byte b1 = buf.get();
            if (b0 != 0x42 || b1 != 0x4d) {
                // not bmp
                return false;
            }
            mFileSize = buf.getInt();
            if (mFileSize != actualFileSize) {
                // bad
                System.out.println("filesize error. header filesize <"
                        + mFileSize + ">. actual file size <" + actualFileSize
                        + ">");
                return false;
            }
            // skip 4 bytes
            for (int i = 0; i < 2; ++i) {
                short reserved = buf.getShort();
                if (reserved != 0) {
                    // bad..
                    return false;
                }
            }

            mDataOffset = buf.getInt();
            mHeaderSize = buf.getInt();

            // Smaller info headers have a different layout, so the width and height offsets read
            // next would not apply.
            if (mHeaderSize < 40) {
                // unsupported
                return false;
            }

            mWidth = buf.getInt();
            mHeight = buf.getInt();

            // plane check, must 1
            short planes = buf.getShort();
            if (planes != 1) {
                System.out.println("plain error <" + planes + "> != 1");
                return false;
            }

            mBitPerPixel = buf.getShort();
            int compressionMethod = buf.getInt();
            if (compressionMethod != 0) {
                // bad
                System.out.println("compression error <" + compressionMethod
                        + "> != 0");
                return false;
            }
            mImageDataBytes = buf.getInt();
            // A zero size is derived from width, depth and 4-byte row padding, and only 8 and 24
            // bits per pixel can be derived. Example: width 101 at 24 bits gives 303 bytes per
            // row, 303 & 3 = 3, so 1 byte is added to make 304, and height 10 gives 3040.
            if (mImageDataBytes == 0) {
                // fix .. line offset
                int bytePerPixel = 0;
                switch (mBitPerPixel) {
                case 8:
                    bytePerPixel = 1;
                    break;
                case 24:
                    bytePerPixel = 3;
                    break;
                default:
                    return false;
                }
                int bytePerLine = bytePerPixel * mWidth;
                int surplus = bytePerLine & 0x03;
                if (surplus != 0) {
                    bytePerLine += 4 - surplus;
                }
                mImageDataBytes = mHeight * bytePerLine;
            }

            // A mismatch is only printed; the method still returns true, and later transfers copy
            // mImageDataBytes bytes from mDataOffset.
            if (mDataOffset + mImageDataBytes != mFileSize) {
                System.out.println("unsupported data size, file size.");
                System.out
                        .println(String
                                .format(
                                        Locale.US,
                                        " file size <%d>, data size <%d> data offset <%d>. sum <%d>",
                                        mFileSize, mImageDataBytes,
                                        mDataOffset, mImageDataBytes
                                                + mDataOffset));
            }

            return true;

        } catch (IOException e) {
        } finally {
            if (ifs != null) {
                try {
                    ifs.close();
                } catch (IOException e) {
                }
            }
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }

    public int getFileSize() {
        return mFileSize;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getBitPerPixel() {
        return mBitPerPixel;
    }

    /**
     * Copies mImageDataBytes bytes from mDataOffset into out with one transferTo call and returns
     * that count, or 0 if the fields are unset, fewer bytes were moved or an I/O error occurred;
     * bytes land at out's current position, so repeated calls append block after block.
     */
    public int transferImageData(WritableByteChannel out) {
        assert mFileName != null;
        if (mImageDataBytes <= 0 || mDataOffset <= 0) {
            // invalid.
            return 0;
        }

        FileInputStream ifs = null;
        FileChannel inChannel = null;

        try {
            ifs = new FileInputStream(mFileName);
            inChannel = ifs.getChannel();
            long transfer_bytes = inChannel.transferTo(mDataOffset,
                    mImageDataBytes, out);
            if (transfer_bytes < mImageDataBytes) {
                return 0;
            }
            return mImageDataBytes;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (ifs != null) {
                try {
                    ifs.close();
                } catch (IOException e) {
                }
            }
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                }
            }
        }

        return 0;
    }

    /**
     * Appends this image's pixel data to the output's open channel, then grows the output's size
     * fields and height so that updateHeader can write them; returns false if the output was not
     * prepared or nothing was copied.
     */
    public boolean transferImageData(BmpFileInfo out_file) {

        WritableByteChannel out = out_file.getWritableChannel();
        int bytes = transferImageData(out);
        if (bytes <= 0) {
            return false;
        }

        // update destination file info.

        out_file.addSize(bytes, mHeight);
        return true;

    }

    /**
     * Writes 54 bytes at position 0, a 14-byte file header followed by a 40-byte info header, with
     * height written as 0 until updateHeader patches it.
     */
    private void writeHeader(FileChannel out) throws IOException {
        assert out != null;
        ByteBuffer buf = ByteBuffer.allocate(54);
        buf.clear();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 0x42);
        buf.put((byte) 0x4d);
        buf.putInt(mFileSize);
        buf.putShort((short) 0);
        buf.putShort((short) 0);
        buf.putInt(mDataOffset);
        buf.putInt(mHeaderSize);
        buf.putInt(mWidth);
        buf.putInt(0); // height, updated later.
        buf.putShort((short) 1); // plane
        buf.putShort((short) mBitPerPixel);
        buf.putInt(0); // compression method.
        buf.putInt(mImageDataBytes);
        buf.putInt(0); // unused.
        buf.putInt(0); // unused.
        buf.putInt(0); // unused.
        buf.putInt(0); // unused.
        out.position(0);
        buf.rewind();
        out.write(buf);
    }

    /**
     * Opens the output read-write, writes the initial header and moves the channel to mDataOffset
     * so that appended data follows the header; it must run before any transfer into this
     * instance, and on an I/O error it closes both handles and returns false.
     */
    public boolean prepareAppendData() {
        assert mFileName != null;
        assert mOfs == null;
        assert mWriteChannel == null;
        mWriteChannel = null;
        try {
            mOfs = new RandomAccessFile(mFileName, "rw");
            mWriteChannel = mOfs.getChannel();
            writeHeader(mWriteChannel);
            mWriteChannel.position(mDataOffset);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mOfs != null) {
            try {
                mOfs.close();
            } catch (IOException e) {
            }
        }

        if (mWriteChannel != null) {
            try {
                mWriteChannel.close();
            } catch (IOException e) {
            }
            mWriteChannel = null;
        }

        return false;
    }

    /**
     * Clears both fields after closing, so calling it again, or after updateHeader, does nothing.
     */
    public void closeWriteableChannel() {
        if (mWriteChannel != null) {
            try {
                mWriteChannel.close();
            } catch (IOException e) {
            }
            mWriteChannel = null;
        }
        if (mOfs != null) {
            try {
                mOfs.close();
            } catch (IOException e) {
            }
            mOfs = null;
        }
    }

    protected WritableByteChannel getWritableChannel() {
        return mWriteChannel;
    }

    /**
     * Reads back the first 38 bytes and overwrites the file size at offset 2, the height at 22 and
     * the data size at 34 with the accumulated values; the file is closed on every path, so
     * nothing can be appended afterward.
     */
    public boolean updateHeader() {
        assert mWriteChannel != null;

        ByteBuffer buf = ByteBuffer.allocate(38);
        buf.clear();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        try {

            mWriteChannel.position(0);
            int actual_read = mWriteChannel.read(buf);
            if (actual_read < 38) {
                // bad bmp
                return false;
            }
            buf.position(2);
            buf.putInt(mFileSize);
            buf.position(22);
            buf.putInt(mHeight);
            buf.position(34);
            buf.putInt(mImageDataBytes);
            buf.rewind();

            mWriteChannel.position(0);
            mWriteChannel.write(buf);

            return true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (mWriteChannel != null) {
                try {
                    mWriteChannel.close();
                } catch (IOException e) {
                }
                mWriteChannel = null;
            }
            if (mOfs != null) {
                try {
                    mOfs.close();
                } catch (IOException e) {
                }
                mOfs = null;
            }
        }

        return false;
    }

    /**
     * Called once per appended image: height gains that image's rows, and both size fields grow by
     * the bytes copied.
     */
    protected void addSize(int dataSize, int height) {
        mFileSize += dataSize;
        mImageDataBytes += dataSize;
        mHeight += height;
    }

    /**
     * Describes an output with no rows yet: the 14-byte file header and 40-byte info header put
     * the data offset and the starting file size at 54; nothing is written until
     * prepareAppendData.
     */
    public static BmpFileInfo createH0Instance(int width, int bit_per_pixel,
            String fileName) {
        BmpFileInfo ret = new BmpFileInfo();
        ret.mFileName = fileName;
        ret.mHeaderSize = 40; // 40 bytes for Windows format.
        ret.mDataOffset = 14 + ret.mHeaderSize; // 14 bytes for file header.
                                                // (Windows format)
        ret.mWidth = width;
        ret.mHeight = 0;
        ret.mBitPerPixel = bit_per_pixel;
        ret.mImageDataBytes = 0;
        ret.mFileSize = ret.mDataOffset;
        return ret;
    }
}
