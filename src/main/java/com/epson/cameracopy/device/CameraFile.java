/*
 * Tracks one captured image from its temporary file to its final folder. getFileName picks a free
 * name from the capture time, and moveTo renames or copies the temporary file there. After a
 * successful move the temporary name is cleared and mDstFile is set, which isMovable, isMoved and
 * getValidFileName read. deleteTemporaryFile discards an image that was never moved.
 */
package com.epson.cameracopy.device;

import com.epson.cameracopy.alt.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 保存に必要なファイル名生成.
 *
 * mDstFile  出力ファイルに変換された名前
 */
public class CameraFile implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Date mFileCreateDate;
    private String mTempFileName;
    private File mDstFile;
    
    public CameraFile(Date fileCreateDate, String tempFileName) {
        mFileCreateDate = fileCreateDate;
        mTempFileName = tempFileName;
    }
    
    /**
     * Returns the first unused path of the form yyyyMMddHHmm_NN.jpg for NN from 00 to 99, so it
     * returns _02 when _00 and _01 exist. It returns null if the directory cannot be created, is
     * not a directory, or all 100 names are taken. The name is only checked, not reserved.
     */
    public String getFileName(String directoryPath) {
        String fileName = null;
        File directory = new File(directoryPath);
        if (directory.exists() || directory.mkdirs()) {
            if (directory.isDirectory()) {
                SimpleDateFormat sd = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
                String baseName = sd.format(mFileCreateDate);
                for (int i = 0; i < 100; ++i) {
                    File f = new File(directory, 
                            String.format(Locale.US, "%s_%02d.jpg", baseName, i));
                    if (!f.exists()) {
                        fileName = f.toString();
                        break;
                    }
                }
            }
        }
        return fileName;
    }
    
    /**
     * テンポラリに保存されたファイルをターゲットディレクトリに移動する.
     * @param directoryPath 格納先ディレクトリ
     * @return true - 操作されたらtrue
     */
    public boolean moveTo(String directoryPath) {
        boolean b = false;
        assert directoryPath != null;
        if (mTempFileName != null) {
            String dstFileName = getFileName(directoryPath);
            if (dstFileName != null) {
                File orgFile = new File(mTempFileName);
                File dstFile = new File(dstFileName);
                // Rename can fail, for example across file systems, and then the bytes are copied
                // and the original deleted.
                if (orgFile.renameTo(dstFile)) {
                    b = true;
                    mDstFile = dstFile;
                    mTempFileName = null;
                } else {
                    try {
                        FileUtils.copy(orgFile, dstFile);
                        b = true;
                    } catch (IOException e) {
                        b = false;
                    }
                    if (b) {
                        // The original is deleted only after a complete copy. If the copy throws,
                        // the temporary file and its name stay, so moveTo can be called again.
                        orgFile.delete();
                        mDstFile = dstFile;
                        mTempFileName = null;
                    }
                }
            }
        }
        return b;
    }
    
    /**
     * ファイルがテンポラリに保存されていてムーブ可能な事を確認する.
     * @return true - ムーブ可能ならtrue
     */
    public boolean isMovable() {
        return mTempFileName != null;
    }
    
    /**
     * ファイルのフルパスを得る、テンポラリ⇒ターゲットの順に判定する.
     * @return String ファイルが作成されていなければnull
     */
    public String getValidFileName() {
        // Prefers the temporary path while it is set; after a move or deleteTemporaryFile it falls
        // back to the destination, and returns null if neither is set.
        return (mTempFileName != null) ? mTempFileName : ((mDstFile != null) ? mDstFile.toString() : null);
    }
    
    /**
     * ファイルが移動されたかを確認する.
     * @return ファイルが移動されたらtrue
     */
    public boolean isMoved() {
        return (mDstFile != null);
    }
    
    /**
     * テンポラリファイルの削除する
     */
    public void deleteTemporaryFile() {
        if (mTempFileName != null) {
            File f = new File(mTempFileName);
            if (f.exists()) {
                f.delete();
            }
            // The name is cleared even if the file was already gone, so isMovable becomes false,
            // while mDstFile is left as it was.
            mTempFileName = null;
        }
    }
}
