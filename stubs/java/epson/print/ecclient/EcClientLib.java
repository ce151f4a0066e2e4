/*
 * Stand-in for the remote print server client library (not part of the app; the real server
 * cannot be reached here). No network: the "server" is this class.
 * Settings (system properties):
 *   standin.remote.mail, standin.remote.accesskey  the one registered printer's mail address and
 *       access key (defaults printer@example.com / 1234); any other login is refused
 *       (-1201 not registered, -1203 wrong access key);
 *   standin.remote.capability  the printer's capability file (default stubs/printer/capability.txt,
 *       format described there);
 *   standin.remote.uploads  folder where uploaded files are kept, one subfolder per job
 *       (default tmp/standin-remote).
 */
package epson.print.ecclient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EcClientLib {
    private static final int OK = 0;
    private static final int ERR_GENERAL = -1200;
    private static final int ERR_NOT_REGISTERED = -1201;
    private static final int ERR_INVALID_ACCESSKEY = -1203;
    private static final int ERR_FILE_TOO_LARGE = -1205;
    private static final int JOB_CANCELED = 40;

    /** Job data the server hands back on CreateJob. */
    public static class EccJobInfo {
        public int mMaxFileSize;
    }

    public int mColorModeAtLocal;
    public int mColorModeAtRemote;
    public EpsSupportedMedia mMediaAtLocal = new EpsSupportedMedia();
    public EpsSupportedMedia mMediaAtRemote = new EpsSupportedMedia();
    public EccJobInfo mEccJobInfo = new EccJobInfo();
    /** 1 = waiting for print, 2 = printed. */
    public int mRenderStatus;
    public int mCompletePage;

    private boolean mLoggedIn = false;
    private volatile boolean mCanceled = false;
    private File mJobFolder = null;
    private int mUploadCount = 0;
    private int mJpegSizeLimit = 0;

    public void Initialize() {
        mLoggedIn = false;
        mJobFolder = null;
    }

    public void resetCancel() {
        mCanceled = false;
    }

    public void cancel() {
        mCanceled = true;
    }

    public int Login(String quotedMail, String quotedKey, String clientId) {
        mLoggedIn = false;
        String mail = EcClientLibUtil.unquote(quotedMail);
        String key = EcClientLibUtil.unquote(quotedKey);
        if (mail == null || !mail.equals(System.getProperty("standin.remote.mail", "printer@example.com"))) {
            return ERR_NOT_REGISTERED;
        }
        if (key == null || !key.equals(System.getProperty("standin.remote.accesskey", "1234"))) {
            return ERR_INVALID_ACCESSKEY;
        }
        mLoggedIn = true;
        return OK;
    }

    /** Reads the printer's capability; the same media serves local and remote sources. */
    public int GetCapability() {
        if (!mLoggedIn) {
            return ERR_NOT_REGISTERED;
        }
        List<String[]> lines;
        try {
            lines = readCapability();
        } catch (IOException e) {
            return ERR_GENERAL;
        }
        List<EpsMediaSize> sizes = new ArrayList<EpsMediaSize>();
        List<List<EpsMediaType>> types = new ArrayList<List<EpsMediaType>>();
        EpsSupportedMedia media = new EpsSupportedMedia();
        int colorMode = 0;
        for (String[] line : lines) {
            if (line[0].equals("size")) {
                EpsMediaSize size = new EpsMediaSize();
                size.mMediaSizeID = Integer.parseInt(line[1]);
                sizes.add(size);
                types.add(new ArrayList<EpsMediaType>());
            } else if (line[0].equals("type")) {
                int sizeId = Integer.parseInt(line[1]);
                for (int i = 0; i < sizes.size(); i++) {
                    if (sizes.get(i).mMediaSizeID == sizeId) {
                        EpsMediaType type = new EpsMediaType();
                        type.mMediaTypeId = Integer.parseInt(line[2]);
                        type.mLayout = Integer.parseInt(line[3]);
                        type.mQuality = Integer.parseInt(line[4]);
                        type.mPaperSource = Integer.parseInt(line[5]);
                        type.mDuplex = Integer.parseInt(line[6]);
                        types.get(i).add(type);
                    }
                }
            } else if (line[0].equals("color")) {
                // colour 0 sets bit 1, mono 1 sets bit 2
                for (int i = 1; i < line.length; i++) {
                    colorMode |= Integer.parseInt(line[i]) == 0 ? 1 : 2;
                }
            } else if (line[0].equals("jpegsizelimit")) {
                media.mJpegSizeLimit = Integer.parseInt(line[1]);
            } else if (line[0].equals("resolution")) {
                media.mResolution = Integer.parseInt(line[1]);
            }
        }
        for (int i = 0; i < sizes.size(); i++) {
            sizes.get(i).mTypeList = types.get(i).toArray(new EpsMediaType[0]);
        }
        media.mSizeList = sizes.toArray(new EpsMediaSize[0]);
        mJpegSizeLimit = media.mJpegSizeLimit;
        mMediaAtLocal = media;
        mMediaAtRemote = media;
        mColorModeAtLocal = colorMode;
        mColorModeAtRemote = colorMode;
        return OK;
    }

    public int CreateJob(int sourceType, String jobName, int fileSize, EpsJobAttrib attr,
            int previewWidth, int previewHeight) {
        if (mCanceled) {
            return JOB_CANCELED;
        }
        if (!mLoggedIn) {
            return ERR_NOT_REGISTERED;
        }
        if (mJpegSizeLimit > 0 && fileSize > mJpegSizeLimit) {
            return ERR_FILE_TOO_LARGE;
        }
        File uploads = new File(System.getProperty("standin.remote.uploads",
                new File(System.getProperty("java.io.tmpdir"), "standin-remote").getPath()));
        mJobFolder = new File(uploads, "job" + System.currentTimeMillis() + "-" + (jobName == null ? "" : jobName));
        if (!mJobFolder.mkdirs()) {
            mJobFolder = null;
            return ERR_GENERAL;
        }
        mUploadCount = 0;
        mRenderStatus = 1;
        mCompletePage = 0;
        mEccJobInfo.mMaxFileSize = mJpegSizeLimit;
        return OK;
    }

    public int ChangePrintSetting(EpsJobAttrib attr, String quotedMail, String quotedKey, boolean b) {
        if (mCanceled) {
            return JOB_CANCELED;
        }
        return mJobFolder == null ? ERR_GENERAL : OK;
    }

    /** Keeps the file in the job's folder as "page&lt;index&gt;" with the file's extension. */
    public int UploadFile(String path, int size, int index) {
        if (mCanceled) {
            return JOB_CANCELED;
        }
        if (mJobFolder == null) {
            return ERR_GENERAL;
        }
        if (mEccJobInfo.mMaxFileSize > 0 && size > mEccJobInfo.mMaxFileSize) {
            return ERR_FILE_TOO_LARGE;
        }
        String ext = path.lastIndexOf('.') >= 0 ? path.substring(path.lastIndexOf('.')) : "";
        try {
            copy(new File(path), new File(mJobFolder, "page" + index + ext));
        } catch (IOException e) {
            return ERR_GENERAL;
        }
        mUploadCount++;
        return OK;
    }

    public int StartPrint(int startPage, int endPage) {
        if (mCanceled) {
            return JOB_CANCELED;
        }
        if (mJobFolder == null) {
            return ERR_GENERAL;
        }
        mRenderStatus = 2;
        mCompletePage = mUploadCount;
        return OK;
    }

    public int EndJob() {
        mJobFolder = null;
        return OK;
    }

    public int GetRenderingStatus() {
        return mLoggedIn ? OK : ERR_NOT_REGISTERED;
    }

    /** Writes the index-th uploaded page of the current job to filename. */
    public int DownloadPreview(int index, String filename) {
        if (mJobFolder == null) {
            return ERR_GENERAL;
        }
        File[] pages = mJobFolder.listFiles();
        if (pages != null) {
            for (File page : pages) {
                if (page.getName().startsWith("page" + index + ".") || page.getName().equals("page" + index)) {
                    try {
                        copy(page, new File(filename));
                        return OK;
                    } catch (IOException e) {
                        return ERR_GENERAL;
                    }
                }
            }
        }
        return ERR_GENERAL;
    }

    private static List<String[]> readCapability() throws IOException {
        List<String[]> lines = new ArrayList<String[]>();
        BufferedReader in = new BufferedReader(new FileReader(
                System.getProperty("standin.remote.capability", "stubs/printer/capability.txt")));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                int hash = line.indexOf('#');
                line = (hash >= 0 ? line.substring(0, hash) : line).trim();
                if (!line.isEmpty()) {
                    lines.add(line.split("\\s+"));
                }
            }
        } finally {
            in.close();
        }
        return lines;
    }

    private static void copy(File from, File to) throws IOException {
        java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
