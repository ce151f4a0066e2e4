/*
 * Stores each printer as a Properties file named after its URL-encoded key, in one of two folders.
 * Changes use a copy-on-first-write edit folder named after the stored one plus ".edit". The first
 * save or delete copies the stored files into it, and later changes touch only the copy. commit
 * deletes the stored folder and renames the copy into its place, while rollback deletes the copy.
 * Loads prefer the edit folder, so callers see changes that are not yet committed. All state lives
 * on disk.
 */
package epson.print;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Keeps the IP printers (INFO_FOLDER_IPPRINTER, one file per printer ID) and the remote printers
 * (INFO_FOLDER_REMOTEPRINTER, one file per mail address). Saves and deletes go to an edit copy of
 * the folder, which commit makes the stored one and rollback throws away; loads read the edit copy
 * while there is one.
 */
public class EPPrinterManager {
    private static final String EDIT_SUFFIX = ".edit";

    private final Context mContext;

    public EPPrinterManager(Context context) {
        mContext = context;
    }

    public EPPrinterInfo loadIpPrinterInfo(String printerId) {
        return load(CommonDefine.INFO_FOLDER_IPPRINTER, printerId);
    }

    public EPPrinterInfo loadRemotePrinterInfo(String email) {
        return load(CommonDefine.INFO_FOLDER_REMOTEPRINTER, email);
    }

    public boolean saveIPPrinterInfo(String printerId, EPPrinterInfo info) {
        return save(CommonDefine.INFO_FOLDER_IPPRINTER, printerId, info);
    }

    public boolean deleteIpPrinterInfo(String printerId) {
        return delete(CommonDefine.INFO_FOLDER_IPPRINTER, printerId);
    }

    public boolean commitIPPrinterInfo() {
        return commit(CommonDefine.INFO_FOLDER_IPPRINTER);
    }

    public boolean commitRemotePrinterInfo() {
        return commit(CommonDefine.INFO_FOLDER_REMOTEPRINTER);
    }

    public boolean rollbackIPPrinterInfo() {
        return deleteFolder(editFolder(CommonDefine.INFO_FOLDER_IPPRINTER));
    }

    public boolean rollbackRemotePrinterInfo() {
        return deleteFolder(editFolder(CommonDefine.INFO_FOLDER_REMOTEPRINTER));
    }

    private static File editFolder(String folder) {
        // new File(folder).getPath() normalises the path, so a trailing separator does not end up
        // in front of the suffix.
        return new File(new File(folder).getPath() + EDIT_SUFFIX);
    }

    /**
     * The folder loads read: the edit copy while there is one, else the stored folder.
     */
    private static File readFolder(String folder) {
        File edit = editFolder(folder);
        return edit.isDirectory() ? edit : new File(folder);
    }

    private static String fileName(String key) {
        try {
            // URL-encoding keeps keys that hold slashes or other characters valid as one file
            // name: "a/b@c" becomes "a%2Fb%40c".
            return URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires UTF-8 support, so this fallback does not run.
            return key;
        }
    }

    private EPPrinterInfo load(String folder, String key) {
        if (key == null) {
            return null;
        }
        File file = new File(readFolder(folder), fileName(key));
        if (!file.isFile()) {
            return null;
        }
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(file);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Read errors and missing files both give null, so callers can't tell them apart.
            return null;
        }
        EPPrinterInfo info = new EPPrinterInfo();
        info.userDefName = p.getProperty("userDefName");
        info.printerName = p.getProperty("printerName");
        info.printerID = p.getProperty("printerID");
        info.scannerID = p.getProperty("scannerID");
        info.printerIP = p.getProperty("printerIP");
        info.printerSerialNo = p.getProperty("printerSerialNo");
        info.printerAccessKey = p.getProperty("printerAccessKey");
        // A file without printerLocation reads as 0; a value that is not a number throws
        // NumberFormatException out of load.
        info.printerLocation = Integer.parseInt(p.getProperty("printerLocation", "0"));
        return info;
    }

    /**
     * Makes the edit copy of the folder if there is none yet.
     */
    private static File beginEdit(String folder) {
        File edit = editFolder(folder);
        // Only the first change after a commit or rollback copies files; later changes reuse the
        // existing edit folder, even one left partly filled by a failed copy.
        if (!edit.isDirectory()) {
            edit.mkdirs();
            // listFiles returns null when the stored folder does not exist yet, so the first save
            // starts from an empty edit folder.
            File[] files = new File(folder).listFiles();
            if (files != null) {
                for (File f : files) {
                    try {
                        epson.common.Utils.copyFile(f, new File(edit, f.getName()));
                    } catch (IOException e) {
                        return null;
                    }
                }
            }
        }
        return edit;
    }

    private boolean save(String folder, String key, EPPrinterInfo info) {
        if (key == null || info == null) {
            return false;
        }
        File edit = beginEdit(folder);
        if (edit == null) {
            return false;
        }
        Properties p = new Properties();
        put(p, "userDefName", info.userDefName);
        put(p, "printerName", info.printerName);
        put(p, "printerID", info.printerID);
        put(p, "scannerID", info.scannerID);
        put(p, "printerIP", info.printerIP);
        put(p, "printerSerialNo", info.printerSerialNo);
        put(p, "printerAccessKey", info.printerAccessKey);
        // printerLocation is always written; null string fields are left out and load back as
        // null.
        p.setProperty("printerLocation", String.valueOf(info.printerLocation));
        try {
            OutputStream out = new FileOutputStream(new File(edit, fileName(key)));
            try {
                p.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private static void put(Properties p, String name, String value) {
        if (value != null) {
            p.setProperty(name, value);
        }
    }

    private boolean delete(String folder, String key) {
        if (key == null) {
            return false;
        }
        File edit = beginEdit(folder);
        if (edit == null) {
            return false;
        }
        // Returns false when no file exists for that key, although the edit folder has been
        // created by then.
        return new File(edit, fileName(key)).delete();
    }

    /**
     * Replaces the stored folder by the edit copy, if there is one.
     */
    private static boolean commit(String folder) {
        File edit = editFolder(folder);
        if (!edit.isDirectory()) {
            // With nothing edited there is nothing to commit, and that counts as success.
            return true;
        }
        File stored = new File(folder);
        // The stored folder is removed first so that the rename can take its name; commit reports
        // the result of the rename.
        deleteFolder(stored);
        return edit.renameTo(stored);
    }

    private static boolean deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                // Deletes only one level deep, so a subfolder keeps the folder itself from being
                // deleted and false comes back; a folder that does not exist gives true.
                f.delete();
            }
        }
        return !folder.exists() || folder.delete();
    }
}
