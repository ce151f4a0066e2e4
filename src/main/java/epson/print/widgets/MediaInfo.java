/*
 * Maps numeric printer codes to Android resource IDs: color mode, duplex, layout, paper size,
 * paper type, paper source, quality, date print, feed direction, ink color, error and status
 * codes. It also maps paper-size codes to Info_paper dimension records. Each AbstractInfo subclass
 * fills its own Hashtable in its constructor. That table is read through getStringId or getID, and
 * putID can only replace entries that already exist. ColorTable, ErrorTable and StatusTable
 * instead hold static tables filled once when the class loads, and they hand back arrays of IDs.
 * PaperSize_constants places a binary area-information file over its built-in Info_paper rows;
 * each getStringId call loads that file, or reuses a static cache while the file's modification
 * time is unchanged, and a code found in the file wins. Unknown codes yield -1 from the integer
 * tables and null from the array and Info_paper tables.
 */
package epson.print.widgets;

import com.epson.mobilephone.cameracopy.R;

import epson.common.Info_paper;
import epson.print.CommonDefine;
import epson.print.Util.EPLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 印刷に利用する各パラメータと印刷コード(文字列ID)を対応させるためのテーブルです.
 */
public interface MediaInfo {
    /**
     * プリンタステータス [idle][printing][busy][cancelling][error]
     */
    int EPS_PRNST_IDLE = 0;
    int EPS_PRNST_PRINTING = 1;
    int EPS_PRNST_BUSY = 2;
    int EPS_PRNST_CANCELLING = 3;
    /**
     * StatusTable has rows only for codes 0 to 3, so StatusTable.getStringId(EPS_PRNST_ERROR)
     * returns null and the error state must be handled without that table.
     */
    int EPS_PRNST_ERROR = 4;

    /**
     * Digitation of various information that use printing, and codes (character string ID) are stored.
     * This class is super-class for those compatibility tables.
     */
    public abstract static class AbstractInfo {
        /** Hashtable that stores the Code and the ID as pairs. */
        final protected Hashtable<Integer, Integer> sCodeTable = new Hashtable<Integer, Integer>();

        /**
         * The ID of the character string is returned for the code (data) that specifies the ID.
         * @param code code
         * @return ID (-1 = character string ID that corresponds to the code vacant)
         */
        public int getStringId(final int code) {
            // Looks the code up in the table its subclass filled. The containsKey test ensures
            // get(...).intValue() is only reached for a present key, so an absent code returns -1
            // instead of failing on unboxing. For example, new Layout().getStringId(3) returns -1
            // because Layout registers only 0, 1, 2 and 4.
            return this.sCodeTable.containsKey(Integer.valueOf(code)) ? this.sCodeTable.get(Integer.valueOf(code))
                    .intValue() : -1;
        }

        /**
         * Replaces the character string ID stored for an existing code (data).
         *
         * @param code code of data
         * @param id string id to correspond to data
         * @return True if the code was already stored and its ID was replaced, False if the code is not stored
         *         (nothing is inserted in that case).
         */
        public boolean putID(final int code, final int id) {
            // The result starts true and becomes false only for an unknown code, so the table
            // never grows after construction. On a Color table, which holds only codes 0 and 1,
            // putID(5, x) changes nothing and returns false, while putID(1, x) replaces the
            // monochrome ID and returns true.
            boolean ret = true;
            // The int code is autoboxed to Integer, which matches the keys the constructors
            // inserted with int literals, so the lookup and the replacement hit the same entry.
            if (this.sCodeTable.containsKey(code)) {
                this.sCodeTable.put(code, id);
            } else {
                ret = false;
            }
            return ret;
        }

        /**
         * The ID of the character string is returned for the code (data) that specifies the ID.
         * @param code code of data
         * @return ID (-1 = character string ID that corresponds to the code vacant)
         */
        public int getID(final int code) {
            // Performs the same lookup as getStringId and returns the stored ID or -1. Both read
            // the one table, so an ID replaced through putID shows up through either method.
            return this.sCodeTable.containsKey(Integer.valueOf(code)) ? this.sCodeTable.get(Integer.valueOf(code))
                    .intValue() : -1;
        }

        /**
         * An enumeration of the internal hold code is returned.
         *
         * @return Enumeration of code
         */
        public Enumeration<Integer> getKeys() {
            // Walks the live Hashtable keys in no defined order, so callers that need sorted codes
            // must sort them. After destructor the enumeration is empty.
            return this.sCodeTable.keys();
        }

        /**
         * The internal hold information is cleared.
         */
        public void destructor() {
            // After clearing, getStringId and getID return -1 for every code and putID returns
            // false for every code, because putID cannot add keys. Only a new instance, whose
            // constructor refills the table, restores the entries.
            this.sCodeTable.clear();
        }
    }

    /**
     * Same as AbstractInfo, but has Hashtable using the Info_paper as a value.
     */
    public abstract static class AbstractInfo_size {
        /**
         * Per-instance table keyed by paper-size code, filled by subclass constructors. As a
         * Hashtable it accepts no null keys or values, so every row must carry a real Info_paper.
         */
        final protected Hashtable<Integer, Info_paper> sCodeTable = new Hashtable<Integer, Info_paper>();

        /**
         * The paper information is returned for the code (data).
         * @param code code
         * @return paper information (null = no information that corresponds to the code)
         */
        public Info_paper getStringId(final int code) {
            // Returns the stored Info_paper object itself, not a copy, or null for an absent code,
            // so changes a caller makes to the returned object are seen by later lookups.
            // PaperSize_constants overrides this method to consult the area-information file
            // first.
            return this.sCodeTable.containsKey(Integer.valueOf(code)) ? this.sCodeTable.get(Integer.valueOf(code))
                    : null;
        }

        /**
         * The internal hold information is cleared.
         */
        public void destructor() {
            // Clears only this instance's built-in rows. The static file cache kept by
            // PaperSize_constants is not touched, so file-backed codes still resolve after this
            // call.
            this.sCodeTable.clear();
        }
    }

    /**
     * カラーモードの情報にカラーモードを表わす文字列を対応づけたテーブルです.<br>
     *
     */
    public static class Color extends AbstractInfo {
        /**
         * Each new Color builds its own table, so instances share no entries and a putID on one
         * leaves the others unchanged.
         */
        public Color() {
            // Code 0 maps to the color label and code 1 to the monochrome label; any other code
            // gives -1.
            sCodeTable.put(0, Integer.valueOf(R.string.EPS_CM_COLOR));
            sCodeTable.put(1, Integer.valueOf(R.string.EPS_CM_MONOCHROME));
        }
    }

    /**
     * インク色コードに色のリソースIDと色名の文字列IDを対応づけたテーブルです.
     *
     */
    public static class ColorTable {

        /**
         * A single static table shared by every caller, filled once by the static block when the
         * class initializes. Each value is a two-element array of {color resource ID, name string
         * ID}.
         */
        protected static Hashtable<Integer, Integer[]> mHashMap = new Hashtable<Integer, Integer[]>();
        static {
            // Registered ink codes are 0 to 12, 14, and 17 to 22. Codes 13, 15 and 16 are absent,
            // so getColorName returns null for them.
            mHashMap.put(Integer.valueOf(0), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.all_black), Integer.valueOf(R.string.str_color_black)});
            mHashMap.put(Integer.valueOf(1), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.cyan), Integer.valueOf(R.string.str_color_cyan)});
            mHashMap.put(Integer.valueOf(2), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.magenta), Integer.valueOf(R.string.str_color_magenta)});
            mHashMap.put(Integer.valueOf(3), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.yellow), Integer.valueOf(R.string.str_color_yellow)});
            mHashMap.put(Integer.valueOf(4), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.light_cyan), Integer.valueOf(R.string.str_color_lightcyan)});
            mHashMap.put(Integer.valueOf(5), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.light_magenta), Integer.valueOf(R.string.str_color_lightmagenta)});
            mHashMap.put(Integer.valueOf(6), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.light_yellow), Integer.valueOf(R.string.str_color_lightyellow)});
            mHashMap.put(Integer.valueOf(7), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.dark_yellow), Integer.valueOf(R.string.str_color_darkyellow)});
            mHashMap.put(Integer.valueOf(8), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.light_black), Integer.valueOf(R.string.str_color_lightblack)});
            mHashMap.put(Integer.valueOf(9), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.red), Integer.valueOf(R.string.str_color_red)});
            mHashMap.put(Integer.valueOf(10), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.violet), Integer.valueOf(R.string.str_color_violet)});
            mHashMap.put(Integer.valueOf(11), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.matte_black), Integer.valueOf(R.string.str_color_matteblack)});
            mHashMap.put(Integer.valueOf(12), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.light_light_black), Integer.valueOf(R.string.str_color_lightlightblack)});
            mHashMap.put(Integer.valueOf(14), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.clear), Integer.valueOf(R.string.str_color_clear)});
            mHashMap.put(Integer.valueOf(17), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.black2), Integer.valueOf(R.string.str_color_black2)});
            mHashMap.put(Integer.valueOf(18), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.orange), Integer.valueOf(R.string.str_color_orange)});
            mHashMap.put(Integer.valueOf(19), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.green), Integer.valueOf(R.string.str_color_green)});
            mHashMap.put(Integer.valueOf(20), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.all_white), Integer.valueOf(R.string.str_color_white)});
            mHashMap.put(Integer.valueOf(21), new Integer[]{Integer.valueOf(com.epson.iprint.wifidirect.R.color.clean), Integer.valueOf(R.string.str_color_clean)});
            // This row takes its color resource from the app's own R class, whereas every row
            // above uses the wifidirect R class; both are read back as plain Integer IDs.
            mHashMap.put(Integer.valueOf(22), new Integer[]{Integer.valueOf(R.color.composite), Integer.valueOf(R.string.str_color_composite)});
        }

        /**
         * 色コードに対応した色のリソースIDと文字列IDを返します.
         *
         * @param key 指定コード
         * @return {色のリソースID, 文字列ID} (該当なし=null)
         */
        public static Integer[] getColorName(int key) {
            // Returns the array held in the table itself, so writing into it would change what
            // every later lookup for that key returns. For example, getColorName(1) yields the
            // cyan color and name IDs, and getColorName(13) yields null.
            return mHashMap.containsKey(Integer.valueOf(key)) ? mHashMap.get(Integer.valueOf(key)) : null;
        }
    }

    /**
     * 両面印刷の情報に両面印刷の方法を表わす文字列を対応づけたテーブルです.<br>
     *
     */
    public static class Duplex extends AbstractInfo {
        /**
         * Codes 0, 1 and 2 map to the NONE, LONG and SHORT duplex strings; any other code resolves
         * to -1.
         */
        public Duplex() {
            sCodeTable.put(0, Integer.valueOf(R.string.EPS_DUPLEX_NONE));
            sCodeTable.put(1, Integer.valueOf(R.string.EPS_DUPLEX_LONG));
            sCodeTable.put(2, Integer.valueOf(R.string.EPS_DUPLEX_SHORT));
        }
    }

    /**
     * エラーIDにエラー文言の文字列IDなどを対応づけたテーブルです.<br>
     */
    public static class ErrorTable {
        /**
         * Static table keyed by error code. Each value is {message string ID, title string ID,
         * flag}, where the flag is DISABLE_H (0) or ENABLE_H (1). Positive codes cover 1 to 42,
         * then 100 to 106, 108 and 200, followed by a set of negative codes. Codes not listed,
         * such as 43 or 107, have no row.
         */
        protected static Hashtable<Integer, Integer[]> sCodeTable = new Hashtable<Integer, Integer[]>();
        static {
            // Local constants for the third array slot. They are stored boxed, so callers read
            // element 2 as an Integer and compare it with 0 or 1.
            final int DISABLE_H = 0;
            final int ENABLE_H = 1;

            //                           value      | エラーメッセージ                    | エラータイトル                         | フラグ
            sCodeTable.put(Integer.valueOf(1), new Integer[]{ R.string.EPS_PRNERR_GENERAL, R.string.EPS_PRNERR_GENERAL_TITLE, Integer.valueOf(DISABLE_H) });
            // Each row is an independent put, so listing a code twice would silently replace the
            // earlier row; every code in this block appears once. The flag does not follow the
            // code order, so it must be read per row.
            sCodeTable.put(Integer.valueOf(2), new Integer[]{ R.string.EPS_PRNERR_FATAL, R.string.EPS_PRNERR_FATAL_TITLE, Integer.valueOf(DISABLE_H) });
            sCodeTable.put(Integer.valueOf(3), new Integer[]{ R.string.EPS_PRNERR_INTERFACE, R.string.EPS_PRNERR_INTERFACE_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(4), new Integer[]{ R.string.EPS_PRNERR_COVEROPEN, R.string.EPS_PRNERR_COVEROPEN_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(5), new Integer[]{ R.string.EPS_PRNERR_PAPERJAM, R.string.EPS_PRNERR_PAPERJAM_TITLE, Integer.valueOf(DISABLE_H) });
            sCodeTable.put(Integer.valueOf(6), new Integer[]{ R.string.EPS_PRNERR_INKOUT, R.string.EPS_PRNERR_INKOUT_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(7), new Integer[]{ R.string.EPS_PRNERR_PAPEROUT, R.string.EPS_PRNERR_PAPEROUT_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(8), new Integer[]{ R.string.EPS_PRNERR_SIZE_TYPE_PATH, R.string.EPS_PRNERR_SIZE_TYPE_PATH_TITLE, Integer.valueOf(DISABLE_H) });
            sCodeTable.put(Integer.valueOf(9), new Integer[]{ R.string.EPS_PRNERR_SERVICEREQ, R.string.EPS_PRNERR_SERVICEREQ_TITLE, Integer.valueOf(DISABLE_H) });
            sCodeTable.put(Integer.valueOf(10), new Integer[]{ R.string.EPS_PRNERR_DOUBLEFEED, R.string.EPS_PRNERR_DOUBLEFEED_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(11), new Integer[]{ R.string.EPS_PRNERR_INKCOVEROPEN, R.string.EPS_PRNERR_INKCOVEROPEN_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(12), new Integer[]{ R.string.EPS_PRNERR_NOTRAY, R.string.EPS_PRNERR_NOTRAY_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(13), new Integer[]{ R.string.EPS_PRNERR_CARDLOADING, R.string.EPS_PRNERR_CARDLOADING_TITLE, Integer.valueOf(DISABLE_H) });
            sCodeTable.put(Integer.valueOf(14), new Integer[]{ R.string.EPS_PRNERR_CARTRIDGEOVERFLOW, R.string.EPS_PRNERR_CARTRIDGEOVERFLOW_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(15), new Integer[]{ R.string.EPS_PRNERR_BATTERYVOLTAGE, R.string.EPS_PRNERR_BATTERYVOLTAGE_TITLE, Integer.valueOf(DISABLE_H) });
            sCodeTable.put(Integer.valueOf(16), new Integer[]{ R.string.EPS_PRNERR_BATTERYTEMPERATURE, R.string.EPS_PRNERR_BATTERYTEMPERATURE_TITLE, Integer.valueOf(DISABLE_H) });
            sCodeTable.put(Integer.valueOf(17), new Integer[]{ R.string.EPS_PRNERR_BATTERYEMPTY, R.string.EPS_PRNERR_BATTERYEMPTY_TITLE, Integer.valueOf(DISABLE_H) });
            sCodeTable.put(Integer.valueOf(18), new Integer[]{ R.string.EPS_PRNERR_SHUTOFF, R.string.EPS_PRNERR_SHUTOFF_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(19), new Integer[]{ R.string.EPS_PRNERR_NOT_INITIALFILL, R.string.EPS_PRNERR_NOT_INITIALFILL_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(20), new Integer[]{ R.string.EPS_PRNERR_PRINTPACKEND, R.string.EPS_PRNERR_PRINTPACKEND_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(21), new Integer[]{ R.string.EPS_PRNERR_SCANNEROPEN, R.string.EPS_PRNERR_SCANNEROPEN_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(22), new Integer[]{ R.string.EPS_PRNERR_CDRGUIDEOPEN, R.string.EPS_PRNERR_CDRGUIDEOPEN_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(23), new Integer[]{ R.string.EPS_PRNERR_CDDVDCONFIG, R.string.EPS_PRNERR_CDDVDCONFIG_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(24), new Integer[]{ R.string.EPS_PRNERR_CDREXIST_MAINTE, R.string.EPS_PRNERR_CDREXIST_MAINTE_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(25), new Integer[]{ R.string.EPS_PRNERR_FEEDERCLOSE, R.string.EPS_PRNERR_FEEDERCLOSE_TITLE, Integer.valueOf(ENABLE_H) });

            sCodeTable.put(Integer.valueOf(26), new Integer[]{ R.string.EPS_PRNERR_3DMEDIA_FACE, R.string.EPS_PRNERR_3DMEDIA_FACE_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(27), new Integer[]{ R.string.EPS_PRNERR_3DMEDIA_DIRECTION, R.string.EPS_PRNERR_3DMEDIA_DIRECTION_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(28), new Integer[]{ R.string.EPS_PRNERR_MANUALFEED_SET_PAPER, R.string.EPS_PRNERR_MANUALFEED_SET_PAPER_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(29), new Integer[]{ R.string.EPS_PRNERR_MANUALFEED_SET_PAPER_NOLCD, R.string.EPS_PRNERR_MANUALFEED_SET_PAPER_NOLCD_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(30), new Integer[]{ R.string.EPS_PRNERR_MANUALFEED_FAILED, R.string.EPS_PRNERR_MANUALFEED_FAILED_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(31), new Integer[]{ R.string.EPS_PRNERR_MANUALFEED_FAILED_NOLCD, R.string.EPS_PRNERR_MANUALFEED_FAILED_NOLCD_TITLE, Integer.valueOf(ENABLE_H) });

            sCodeTable.put(Integer.valueOf(32), new Integer[]{ R.string.EPS_PRNERR_MANUALFEED_EXCESSIVE, R.string.EPS_PRNERR_MANUALFEED_EXCESSIVE_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(33), new Integer[]{ R.string.EPS_PRNERR_MANUALFEED_EXCESSIVE_NOLCD, R.string.EPS_PRNERR_MANUALFEED_EXCESSIVE_NOLCD_TITLE, Integer.valueOf(ENABLE_H) });

            sCodeTable.put(Integer.valueOf(34), new Integer[]{ R.string.EPS_PRNERR_CDDVDCONFIG_STARTBUTTON, R.string.EPS_PRNERR_CDDVDCONFIG_STARTBUTTON_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(35), new Integer[]{ R.string.EPS_PRNERR_CDDVDCONFIG_FEEDBUTTON, R.string.EPS_PRNERR_CDDVDCONFIG_FEEDBUTTON_TITLE, Integer.valueOf(ENABLE_H) });

            sCodeTable.put(Integer.valueOf(36), new Integer[]{ R.string.EPS_PRNERR_INTERRUPT_BY_INKEND, R.string.EPS_PRNERR_INTERRUPT_BY_INKEND, Integer.valueOf(ENABLE_H) });

            sCodeTable.put(Integer.valueOf(37), new Integer[]{ R.string.EPS_PRNERR_ROLLPAPER_TOOSHORT, R.string.EPS_PRNERR_ROLLPAPER_TOOSHORT_TITLE, Integer.valueOf(ENABLE_H) });

            sCodeTable.put(Integer.valueOf(38), new Integer[]{ R.string.EPS_PRNERR_NO_BATTERY, R.string.EPS_PRNERR_NO_BATTERY_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(39), new Integer[]{ R.string.EPS_PRNERR_LOW_BATTERY_FNC, R.string.EPS_PRNERR_LOW_BATTERY_FNC_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(40), new Integer[]{ R.string.EPS_PRNERR_BATTERY_CHARGING, R.string.EPS_PRNERR_BATTERY_CHARGING_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(41), new Integer[]{ R.string.EPS_PRNERR_BATTERY_TEMPERATURE_HIGH, R.string.EPS_PRNERR_BATTERY_TEMPERATURE_HIGH_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(42), new Integer[]{ R.string.EPS_PRNERR_BATTERY_TEMPERATURE_LOW, R.string.EPS_PRNERR_BATTERY_TEMPERATURE_LOW_TITLE, Integer.valueOf(ENABLE_H) });

            // The 100-series codes start here; 107 is skipped, so that value has no row.
            sCodeTable.put(Integer.valueOf(100), new Integer[]{ R.string.EPS_PRNERR_BUSY, R.string.EPS_PRNERR_BUSY_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(101), new Integer[]{ R.string.EPS_PRNERR_FACTORY, R.string.EPS_PRNERR_FACTORY_TITLE, Integer.valueOf(ENABLE_H) });
            // Code 102 carries the same message, title and flag as -1300 below, so both surface
            // identical text.
            sCodeTable.put(Integer.valueOf(102), new Integer[]{ R.string.EPS_PRNERR_COMM3, R.string.EPS_PRNERR_COMM_TITLE3, Integer.valueOf(DISABLE_H) });
            sCodeTable.put(Integer.valueOf(103), new Integer[]{ R.string.EPS_PRNERR_CEMPTY, R.string.EPS_PRNERR_CEMPTY_TITLE, Integer.valueOf(ENABLE_H) });

            sCodeTable.put(Integer.valueOf(104), new Integer[]{ R.string.EPS_PRNERR_CFAIL, R.string.EPS_PRNERR_CFAIL_TITLE, Integer.valueOf(ENABLE_H) });

            sCodeTable.put(Integer.valueOf(105), new Integer[]{ R.string.EPS_PRNERR_TRAYCLOSE, R.string.EPS_PRNERR_TRAYCLOSE_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(106), new Integer[]{ R.string.EPS_PRNERR_CDGUIDECLOSE, R.string.EPS_PRNERR_CDGUIDECLOSE_TITLE, Integer.valueOf(ENABLE_H) });
            sCodeTable.put(Integer.valueOf(108), new Integer[]{ R.string.EPS_PRNERR_DISABEL_CLEANING, R.string.EPS_PRNERR_DISABEL_CLEANING_TITLE, Integer.valueOf(ENABLE_H) });

            // Code 200 is the highest positive code registered.
            sCodeTable.put(Integer.valueOf(200), new Integer[]{ R.string.EPS_PRNERR_ANY, R.string.EPS_PRNERR_ANY_TITLE, Integer.valueOf(ENABLE_H) });

            // Negative codes start here. Codes -13001 and -1351 likewise share one message and
            // title pair, and all rows from here down use the DISABLE_H flag.
            sCodeTable.put(Integer.valueOf(-1300), new Integer[]{ R.string.EPS_PRNERR_COMM3, R.string.EPS_PRNERR_COMM_TITLE3, Integer.valueOf(DISABLE_H) });
            sCodeTable.put(Integer.valueOf(-1100), new Integer[]{ R.string.EPS_PRNERR_COMM1, R.string.EPS_PRNERR_COMM_TITLE1, Integer.valueOf(DISABLE_H) });
            sCodeTable.put(Integer.valueOf(-11001), new Integer[]{ R.string.EPS_PRNERR_COMM4, R.string.EPS_PRNERR_COMM_TITLE4, Integer.valueOf(DISABLE_H) });
            sCodeTable.put(Integer.valueOf(-13001), new Integer[]{ R.string.EPS_PRNERR_COMM2, R.string.EPS_PRNERR_COMM_TITLE2, Integer.valueOf(DISABLE_H) });
            sCodeTable.put(Integer.valueOf(-1351), new Integer[]{ R.string.EPS_PRNERR_COMM2, R.string.EPS_PRNERR_COMM_TITLE2, Integer.valueOf(DISABLE_H) });
            sCodeTable.put(Integer.valueOf(-11005), new Integer[]{ R.string.EPS_PRNERR_COMM5, R.string.EPS_PRNERR_COMM_TITLE5, Integer.valueOf(DISABLE_H) });

            sCodeTable.put(Integer.valueOf(-5201), new Integer[]{ R.string.str_err_msg_out_of_memory_title, R.string.EPS_PRNERR_GENERAL_ERR, Integer.valueOf(DISABLE_H) });
            sCodeTable.put(Integer.valueOf(-500001), new Integer[]{ R.string.str_ipprinter_comerror, R.string.EPS_PRNERR_COMM_TITLE2, Integer.valueOf(DISABLE_H) });

        }

        /**
           値と文字列IDを取得します。
         * @param key :値
         * @return 文字列ID (該当なし=null)
         */
        public static Integer[] getStringId(final int key) {
            // Returns the shared {message, title, flag} array or null. Callers must test for null
            // before indexing, because a code outside the table, such as 43, has no row.
            return sCodeTable.containsKey(Integer.valueOf(key)) ? sCodeTable.get(Integer.valueOf(key)) : null;
        }
    }

    /**
     * フィードの方向情報にフィードの方向を表わす文字列を
     * 対応づけたテーブルです.<br>
     *
     */
    public static class FeedDirection extends AbstractInfo {
        /**
         * Feed direction 0 and 1 are the only registered codes; getID for any other value returns
         * -1.
         */
        public FeedDirection() {
            sCodeTable.put(0, Integer.valueOf(R.string.EPS_FEEDDIR_PORTRAIT));
            sCodeTable.put(1, Integer.valueOf(R.string.EPS_FEEDDIR_LANDSCAPE));
        }
    }

    /**
     * レイアウトの情報にレイアウトの方法を表わす文字列を
     * 対応づけたテーブルです.<br>
     *
     */
    public static class Layout extends AbstractInfo {
        /**
         * Layout codes are 0, 1, 2 and 4. Code 3 is not registered and resolves to -1.
         */
        public Layout() {
            sCodeTable.put(0, Integer.valueOf(R.string.EPS_MLID_CUSTOM));
            sCodeTable.put(1, Integer.valueOf(R.string.EPS_MLID_BORDERLESS));
            sCodeTable.put(2, Integer.valueOf(R.string.EPS_MLID_BORDERS));
            sCodeTable.put(4, Integer.valueOf(R.string.EPS_MLID_CDLABEL));
        }
    }

    /**
     * 用紙の大きさの情報に用紙の大きさを表わす文字列を
     * 対応づけたテーブルです.<br>
     *
     */
    public static class PaperSize extends AbstractInfo {
        /**
         * Paper-size codes 0 to 48 and 61 to 70 map to name strings, and code 99 maps to the
         * user-defined size; codes 49 to 60 have no entry. PaperSizeType and PaperSize_constants
         * key their rows by the same codes. Code 48 has a row here and in PaperSize_constants but
         * none in PaperSizeType, and code 99 has a name here but no built-in row in
         * PaperSize_constants.
         */
        public PaperSize() {
            sCodeTable.put(0, Integer.valueOf(R.string.EPS_MSID_A4));
            sCodeTable.put(1, Integer.valueOf(R.string.EPS_MSID_LETTER));
            sCodeTable.put(2, Integer.valueOf(R.string.EPS_MSID_LEGAL));
            sCodeTable.put(3, Integer.valueOf(R.string.EPS_MSID_A5));
            sCodeTable.put(4, Integer.valueOf(R.string.EPS_MSID_A6));
            sCodeTable.put(5, Integer.valueOf(R.string.EPS_MSID_B5));
            sCodeTable.put(6, Integer.valueOf(R.string.EPS_MSID_EXECUTIVE));
            sCodeTable.put(7, Integer.valueOf(R.string.EPS_MSID_HALFLETTER));
            sCodeTable.put(8, Integer.valueOf(R.string.EPS_MSID_PANORAMIC));
            sCodeTable.put(9, Integer.valueOf(R.string.EPS_MSID_TRIM_4X6));
            sCodeTable.put(10, Integer.valueOf(R.string.EPS_MSID_4X6));
            sCodeTable.put(11, Integer.valueOf(R.string.EPS_MSID_5X8));
            sCodeTable.put(12, Integer.valueOf(R.string.EPS_MSID_8X10));
            sCodeTable.put(13, Integer.valueOf(R.string.EPS_MSID_10X15));
            sCodeTable.put(14, Integer.valueOf(R.string.EPS_MSID_200X300));
            sCodeTable.put(15, Integer.valueOf(R.string.EPS_MSID_L));
            sCodeTable.put(16, Integer.valueOf(R.string.EPS_MSID_POSTCARD));
            sCodeTable.put(17, Integer.valueOf(R.string.EPS_MSID_DBLPOSTCARD));
            sCodeTable.put(18, Integer.valueOf(R.string.EPS_MSID_ENV_10_L));
            sCodeTable.put(19, Integer.valueOf(R.string.EPS_MSID_ENV_C6_L));
            sCodeTable.put(20, Integer.valueOf(R.string.EPS_MSID_ENV_DL_L));
            sCodeTable.put(21, Integer.valueOf(R.string.EPS_MSID_NEWEVN_L));
            sCodeTable.put(22, Integer.valueOf(R.string.EPS_MSID_CHOKEI_3));
            sCodeTable.put(23, Integer.valueOf(R.string.EPS_MSID_CHOKEI_4));
            sCodeTable.put(24, Integer.valueOf(R.string.EPS_MSID_YOKEI_1));
            sCodeTable.put(25, Integer.valueOf(R.string.EPS_MSID_YOKEI_2));
            sCodeTable.put(26, Integer.valueOf(R.string.EPS_MSID_YOKEI_3));
            sCodeTable.put(27, Integer.valueOf(R.string.EPS_MSID_YOKEI_4));
            sCodeTable.put(28, Integer.valueOf(R.string.EPS_MSID_2L));
            sCodeTable.put(29, Integer.valueOf(R.string.EPS_MSID_ENV_10_P));
            sCodeTable.put(30, Integer.valueOf(R.string.EPS_MSID_ENV_C6_P));
            sCodeTable.put(31, Integer.valueOf(R.string.EPS_MSID_ENV_DL_P));
            sCodeTable.put(32, Integer.valueOf(R.string.EPS_MSID_NEWENV_P));
            sCodeTable.put(33, Integer.valueOf(R.string.EPS_MSID_MEISHI));
            sCodeTable.put(34, Integer.valueOf(R.string.EPS_MSID_BUZCARD_89X50));
            sCodeTable.put(35, Integer.valueOf(R.string.EPS_MSID_CARD_54X86));
            sCodeTable.put(36, Integer.valueOf(R.string.EPS_MSID_BUZCARD_55X91));
            sCodeTable.put(37, Integer.valueOf(R.string.EPS_MSID_ALBUM_L));
            sCodeTable.put(38, Integer.valueOf(R.string.EPS_MSID_ALBUM_A5));
            sCodeTable.put(39, Integer.valueOf(R.string.EPS_MSID_PALBUM_L_L));
            sCodeTable.put(40, Integer.valueOf(R.string.EPS_MSID_PALBUM_2L));
            sCodeTable.put(41, Integer.valueOf(R.string.EPS_MSID_PALBUM_A5_L));
            sCodeTable.put(42, Integer.valueOf(R.string.EPS_MSID_PALBUM_A4));
            sCodeTable.put(43, Integer.valueOf(R.string.EPS_MSID_HIVISION));
            sCodeTable.put(44, Integer.valueOf(R.string.EPS_MSID_KAKU_2));
            sCodeTable.put(45, Integer.valueOf(R.string.EPS_MSID_ENV_C4_P));
            sCodeTable.put(46, Integer.valueOf(R.string.EPS_MSID_B6));
            sCodeTable.put(47, Integer.valueOf(R.string.EPS_MSID_KAKU_20));
            sCodeTable.put(48, Integer.valueOf(R.string.EPS_MSID_A5_24HOLE));
            sCodeTable.put(61, Integer.valueOf(R.string.EPS_MSID_A3NOBI));
            sCodeTable.put(62, Integer.valueOf(R.string.EPS_MSID_A3));
            sCodeTable.put(63, Integer.valueOf(R.string.EPS_MSID_B4));
            sCodeTable.put(64, Integer.valueOf(R.string.EPS_MSID_USB));
            sCodeTable.put(65, Integer.valueOf(R.string.EPS_MSID_11X14));
            sCodeTable.put(66, Integer.valueOf(R.string.EPS_MSID_B3));
            sCodeTable.put(67, Integer.valueOf(R.string.EPS_MSID_A2));
            sCodeTable.put(68, Integer.valueOf(R.string.EPS_MSID_USC));
            sCodeTable.put(69, Integer.valueOf(R.string.EPS_MSID_10X12));
            sCodeTable.put(70, Integer.valueOf(R.string.EPS_MSID_12X12));
            sCodeTable.put(99, Integer.valueOf(R.string.EPS_MSID_USER));
        }
    }

    /**
     * 用紙の大きさの情報に用紙サイズ種別の値を対応づけたテーブルです.<br>
     *
     */
    public static class PaperSizeType extends AbstractInfo {
        /**
         * Maps each paper-size code to one of two values, 0 or 11, which callers read through
         * getID. Value 0 is used for codes 0, 1, 2 and 64; every other registered code gets 11. An
         * unregistered code gives -1, which is distinct from both.
         */
        public PaperSizeType() {
            sCodeTable.put(0, Integer.valueOf(0)); // EPS_MSID_A4
            sCodeTable.put(1, Integer.valueOf(0)); // EPS_MSID_LETTER
            sCodeTable.put(2, Integer.valueOf(0)); // EPS_MSID_LEGAL
            sCodeTable.put(3, Integer.valueOf(11)); // EPS_MSID_A5
            sCodeTable.put(4, Integer.valueOf(11)); // EPS_MSID_A6
            sCodeTable.put(5, Integer.valueOf(11)); // EPS_MSID_B5
            sCodeTable.put(6, Integer.valueOf(11)); // EPS_MSID_EXECUTIVE
            sCodeTable.put(7, Integer.valueOf(11)); // EPS_MSID_HALFLETTER
            sCodeTable.put(8, Integer.valueOf(11)); // EPS_MSID_PANORAMIC
            sCodeTable.put(9, Integer.valueOf(11)); // EPS_MSID_TRIM_4X6
            sCodeTable.put(10, Integer.valueOf(11)); // EPS_MSID_4X6
            sCodeTable.put(11, Integer.valueOf(11)); // EPS_MSID_5X8
            sCodeTable.put(12, Integer.valueOf(11)); // EPS_MSID_8X10
            sCodeTable.put(13, Integer.valueOf(11)); // EPS_MSID_10X15
            sCodeTable.put(14, Integer.valueOf(11)); // EPS_MSID_200X300
            sCodeTable.put(15, Integer.valueOf(11)); // EPS_MSID_L
            sCodeTable.put(16, Integer.valueOf(11)); // EPS_MSID_POSTCARD
            sCodeTable.put(17, Integer.valueOf(11)); // EPS_MSID_DBLPOSTCARD
            sCodeTable.put(18, Integer.valueOf(11)); // EPS_MSID_ENV_10_L
            sCodeTable.put(19, Integer.valueOf(11)); // EPS_MSID_ENV_C6_L
            sCodeTable.put(20, Integer.valueOf(11)); // EPS_MSID_ENV_DL_L
            sCodeTable.put(21, Integer.valueOf(11)); // EPS_MSID_NEWEVN_L
            sCodeTable.put(22, Integer.valueOf(11)); // EPS_MSID_CHOKEI_3
            sCodeTable.put(23, Integer.valueOf(11)); // EPS_MSID_CHOKEI_4
            sCodeTable.put(24, Integer.valueOf(11)); // EPS_MSID_YOKEI_1
            sCodeTable.put(25, Integer.valueOf(11)); // EPS_MSID_YOKEI_2
            sCodeTable.put(26, Integer.valueOf(11)); // EPS_MSID_YOKEI_3
            sCodeTable.put(27, Integer.valueOf(11)); // EPS_MSID_YOKEI_4
            sCodeTable.put(28, Integer.valueOf(11)); // EPS_MSID_2L
            sCodeTable.put(29, Integer.valueOf(11)); // EPS_MSID_ENV_10_P
            sCodeTable.put(30, Integer.valueOf(11)); // EPS_MSID_ENV_C6_P
            sCodeTable.put(31, Integer.valueOf(11)); // EPS_MSID_ENV_DL_P
            sCodeTable.put(32, Integer.valueOf(11)); // EPS_MSID_NEWENV_P
            sCodeTable.put(33, Integer.valueOf(11)); // EPS_MSID_MEISHI
            sCodeTable.put(34, Integer.valueOf(11)); // EPS_MSID_BUZCARD_89X50
            sCodeTable.put(35, Integer.valueOf(11)); // EPS_MSID_CARD_54X86
            sCodeTable.put(36, Integer.valueOf(11)); // EPS_MSID_BUZCARD_55X91
            sCodeTable.put(37, Integer.valueOf(11)); // EPS_MSID_ALBUM_L
            sCodeTable.put(38, Integer.valueOf(11)); // EPS_MSID_ALBUM_A5
            sCodeTable.put(39, Integer.valueOf(11)); // EPS_MSID_PALBUM_L_L
            sCodeTable.put(40, Integer.valueOf(11)); // EPS_MSID_PALBUM_2L
            sCodeTable.put(41, Integer.valueOf(11)); // EPS_MSID_PALBUM_A5_L
            sCodeTable.put(42, Integer.valueOf(11)); // EPS_MSID_PALBUM_A4
            sCodeTable.put(43, Integer.valueOf(11)); // EPS_MSID_HIVISION
            sCodeTable.put(44, Integer.valueOf(11)); // EPS_MSID_KAKU_2
            sCodeTable.put(45, Integer.valueOf(11)); // EPS_MSID_ENV_C4_P
            sCodeTable.put(46, Integer.valueOf(11)); // EPS_MSID_B6
            sCodeTable.put(47, Integer.valueOf(11)); // EPS_MSID_KAKU_20
            // Code 48 is not registered in this table, so getID(48) returns -1 here even though
            // PaperSize and PaperSize_constants both have it.
            sCodeTable.put(61, Integer.valueOf(11)); // EPS_MSID_A3NOBI
            sCodeTable.put(62, Integer.valueOf(11)); // EPS_MSID_A3
            sCodeTable.put(63, Integer.valueOf(11)); // EPS_MSID_B4
            // Code 64 joins codes 0, 1 and 2 in the 0 group, while its neighbours 61 to 63 and 65
            // to 70 get 11.
            sCodeTable.put(64, Integer.valueOf(0));  // EPS_MSID_USB
            sCodeTable.put(65, Integer.valueOf(11)); // EPS_MSID_11x14
            sCodeTable.put(66, Integer.valueOf(11)); // EPS_MSID_B3
            sCodeTable.put(67, Integer.valueOf(11)); // EPS_MSID_A2
            sCodeTable.put(68, Integer.valueOf(11)); // EPS_MSID_USC
            sCodeTable.put(69, Integer.valueOf(11)); // EPS_MSID_10x12
            sCodeTable.put(70, Integer.valueOf(11)); // EPS_MSID_12x12
            sCodeTable.put(99, Integer.valueOf(11)); // EPS_MSID_USER
        }
    }
    /**
     * 用紙の大きさの情報に用紙の寸法と印刷領域の情報を対応づけたテーブルです.<br>
     * 領域情報ファイルがあれば、その内容を優先して返します.
     *
     */
    public static class PaperSize_constants extends AbstractInfo_size {

        /**
         * Built-in Info_paper rows. They are used whenever the area-information file lacks a code
         * or cannot be read, and they are the only source that get360DpiPaperSizeInfo consults.
         */
        public PaperSize_constants() {
            // Rows cover codes 0 to 48, 61 to 70, 102 and 255. Code 99, which PaperSize names, has
            // no built-in row, so getStringId(99) returns null unless the file supplies that code.
            this.sCodeTable.put(0, new Info_paper(2976, 4209, 2892, 4125, -36, -42, 3048, 4321));
            this.sCodeTable.put(1, new Info_paper(3060, 3960, 2976, 3876, -36, -42, 3132, 4072));
            this.sCodeTable.put(2, new Info_paper(3060, 5040, 2976, 4956, -36, -42, 3132, 5152));
            this.sCodeTable.put(3, new Info_paper(2098, 2976, 2014, 2892, -36, -42, 2170, 3088));
            this.sCodeTable.put(4, new Info_paper(1488, 2098, 1404, 2014, -36, -42, 1560, 2210));
            this.sCodeTable.put(5, new Info_paper(2579, 3642, 2495, 3558, -36, -42, 2651, 3754));
            this.sCodeTable.put(6, new Info_paper(2610, 3780, 2526, 3696, -36, -42, 2682, 3892));
            this.sCodeTable.put(7, new Info_paper(1980, 3060, 1896, 2976, -36, -42, 2052, 3172));
            this.sCodeTable.put(8, new Info_paper(2976, 8419, 2892, 8335, -36, -42, 3048, 8531));
            this.sCodeTable.put(9, new Info_paper(1610, 2330, 1526, 2246, -36, -42, 1682, 2442));
            this.sCodeTable.put(10, new Info_paper(1440, 2160, 1356, 2076, -36, -42, 1512, 2272));
            this.sCodeTable.put(11, new Info_paper(1800, 2880, 1716, 2796, -36, -42, 1872, 2992));
            this.sCodeTable.put(12, new Info_paper(2880, 3600, 2796, 3516, -36, -42, 2952, 3712));
            this.sCodeTable.put(13, new Info_paper(1417, 2125, 1333, 2041, -36, -42, 1489, 2237));
            this.sCodeTable.put(14, new Info_paper(3061, 4790, 2977, 4706, -36, -42, 3133, 4902));
            this.sCodeTable.put(15, new Info_paper(1260, 1800, 1176, 1716, -36, -42, 1332, 1912));
            this.sCodeTable.put(16, new Info_paper(1417, 2098, 1333, 2013, -36, -42, 1489, 2210));
            this.sCodeTable.put(17, new Info_paper(2834, 2097, 2750, 2013, -36, -42, 2906, 2209));
            this.sCodeTable.put(18, new Info_paper(3420, 1485, 3336, 1401, -36, -42, 3492, 1597));
            this.sCodeTable.put(19, new Info_paper(2296, 1616, 2212, 1532, -36, -42, 2368, 1728));
            this.sCodeTable.put(20, new Info_paper(3118, 1559, 3034, 1475, -36, -42, 3190, 1671));
            this.sCodeTable.put(21, new Info_paper(3118, 1871, 3034, 1787, -36, -42, 3190, 1983));
            this.sCodeTable.put(22, new Info_paper(1700, 3330, 1560, 3005, -36, -42, 1772, 3442));
            this.sCodeTable.put(23, new Info_paper(1275, 2905, 1135, 2580, -36, -42, 1347, 3017));
            this.sCodeTable.put(24, new Info_paper(1701, 2494, 1561, 2169, -36, -42, 1773, 2606));
            this.sCodeTable.put(25, new Info_paper(1616, 2296, 1476, 1971, -36, -42, 1688, 2408));
            this.sCodeTable.put(26, new Info_paper(1389, 2098, 1249, 1773, -36, -42, 1461, 2210));
            this.sCodeTable.put(27, new Info_paper(1488, 3330, 1348, 3005, -36, -42, 1560, 3442));
            this.sCodeTable.put(28, new Info_paper(1800, 2522, 1716, 2436, -36, -42, 1872, 2634));
            this.sCodeTable.put(29, new Info_paper(1485, 3420, 1345, 3095, -36, -42, 1557, 3532));
            this.sCodeTable.put(30, new Info_paper(1615, 2296, 1475, 1971, -36, -42, 1687, 2408));
            this.sCodeTable.put(31, new Info_paper(1559, 3118, 1419, 2793, -36, -42, 1631, 3230));
            this.sCodeTable.put(32, new Info_paper(1871, 3118, 1731, 2793, -36, -42, 1943, 3230));
            this.sCodeTable.put(33, new Info_paper(1261, 779, 1177, 695, -36, -42, 1333, 891));
            this.sCodeTable.put(34, new Info_paper(1261, 709, 1177, 625, -36, -42, 1333, 821));
            this.sCodeTable.put(35, new Info_paper(765, 1219, 681, 1135, -36, -42, 837, 1331));
            this.sCodeTable.put(36, new Info_paper(780, 1290, 696, 1206, -36, -42, 852, 1402));
            this.sCodeTable.put(37, new Info_paper(1800, 2607, 1716, 2523, -36, -42, 1872, 2719));
            this.sCodeTable.put(38, new Info_paper(2976, 4294, 2892, 4210, -36, -42, 3048, 4406));
            this.sCodeTable.put(39, new Info_paper(1800, 1260, 1716, 1176, -36, -42, 1872, 1372));
            this.sCodeTable.put(40, new Info_paper(1800, 2521, 1716, 2437, -36, -42, 1872, 2633));
            this.sCodeTable.put(41, new Info_paper(2976, 2101, 2892, 2017, -36, -42, 3048, 2213));
            this.sCodeTable.put(42, new Info_paper(2976, 4203, 2892, 4119, -36, -42, 3048, 4315));
            this.sCodeTable.put(43, new Info_paper(1440, 2560, 1356, 2476, -36, -42, 1512, 2672));
            this.sCodeTable.put(44, new Info_paper(3401, 4705, 2977, 4380, -36, -42, 3472, 4817));
            this.sCodeTable.put(45, new Info_paper(3245, 4592, 2963, 4267, -36, -42, 3317, 4422));
            this.sCodeTable.put(46, new Info_paper(1814, 2580, 1730, 2496, -36, -42, 1886, 2692));
            this.sCodeTable.put(47, new Info_paper(3245, 4592, 2963, 4267, -36, -42, 3317, 4422));
            this.sCodeTable.put(48, new Info_paper(2098, 2976, 1816, 2694, -36, -42, 2170, 3088));
            this.sCodeTable.put(61, new Info_paper(4663, 6846, 4579, 6762, -48, -42, 4758, 6957));
            this.sCodeTable.put(62, new Info_paper(4209, 5953, 4125, 5867, -48, -42, 4305, 6064));
            this.sCodeTable.put(63, new Info_paper(3643, 5159, 3559, 5075, -48, -42, 3739, 5271));
            this.sCodeTable.put(64, new Info_paper(3960, 6120, 3876, 6036, -48, -42, 4056, 6232));
            this.sCodeTable.put(65, new Info_paper(3960, 5040, 3876, 4956, -48, -42, 4056, 5152));
            this.sCodeTable.put(66, new Info_paper(5159, 7299, 5075, 7215, -48, -42, 5255, 7397));
            this.sCodeTable.put(67, new Info_paper(5953, 8419, 5869, 8335, -48, -42, 6049, 8531));
            this.sCodeTable.put(68, new Info_paper(6120, 7920, 6036, 7836, -48, -42, 6216, 8032));
            this.sCodeTable.put(69, new Info_paper(3600, 4320, 3516, 4236, -48, -42, 3696, 4432));
            this.sCodeTable.put(70, new Info_paper(4320, 4320, 4236, 4236, -48, -42, 4416, 4432));
            // Codes 102 and 255 have no name in PaperSize. Their rows are all zeros, except that
            // 102 keeps the same fifth and sixth arguments as the rows for 0 to 48.
            this.sCodeTable.put(102, new Info_paper(0, 0, 0, 0, -36, -42, 0, 0));
            this.sCodeTable.put(255, new Info_paper(0, 0, 0, 0, 0, 0, 0, 0));
        }

        /**
         * Byte width of each integer field in the area-information file. Every field is read into
         * a buffer of this size and decoded by toInt.
         */
        static final int SIZE_OF_EPS_INT32 = 4;
        /**
         * Modification time of the file at the last successful parse, or -1 until one succeeds. It
         * is static, like areaInfoCache, so all PaperSize_constants instances share it.
         */
        private static long areaInfoTimeStamp = -1;
        /**
         * Table from the last successful parse, or null if none has succeeded yet. A failed read
         * leaves both this field and areaInfoTimeStamp as they were.
         */
        private static Hashtable<Integer, Info_paper> areaInfoCache = null;

        @Override
        public Info_paper getStringId(final int code) {
            // Runs on every lookup. It always checks the file's modification time and may re-read
            // and re-parse the whole file.
            final Hashtable<Integer, Info_paper> areaInfo = this.getAreaInfo();
            // A code present in the file wins. Otherwise the built-in row from AbstractInfo_size
            // is used, including when getAreaInfo returns null after a failed read. For example,
            // if the file lists only code 0, getStringId(0) returns the file record and
            // getStringId(1) returns the constructor's row.
            return areaInfo != null && areaInfo.containsKey(Integer.valueOf(code)) //
            ? areaInfo.get(Integer.valueOf(code))//
            : super.getStringId(code);
        }

        /**
         * Skips the area-information file entirely and returns only the built-in constructor row,
         * or null for a code that has none.
         */
        public Info_paper get360DpiPaperSizeInfo(final int code) {
            return super.getStringId(code);
        }

        /**
         * 領域情報ファイルを読み込みます. ファイルの更新時刻が変わっていなければキャッシュを返します.
         *
         * @return 用紙サイズIDと用紙情報のテーブル (読み込み失敗=null)
         */
        public Hashtable<Integer, Info_paper> getAreaInfo() {
            // Starts as a fresh table that the parse fills. On a cache hit it is replaced by the
            // cached table, which is then handed to every caller as the same object.
            Hashtable<Integer, Info_paper> areaInfo = new Hashtable<Integer, Info_paper>();
            // Only builds a File object; nothing is opened unless the cache check below fails.
            final File areaInfoFile = new File(CommonDefine.AREA_INFO);
            BufferedInputStream fis = null;
            // A cache hit needs both a prior successful parse and an unchanged modification time.
            // File.lastModified returns 0 for a missing file, so deleting the file after caching
            // normally makes the times differ. That forces a read, which fails with
            // FileNotFoundException and returns null rather than the cached table.
            if (areaInfoCache != null && areaInfoFile.lastModified() == areaInfoTimeStamp) {
                EPLog.v("Info_paper", "Use cache areaInfo");
                areaInfo = areaInfoCache;
            } else {
                EPLog.v("Info_paper", "Read areaInfo file");
                try {
                    // A single 4-byte buffer is reused for every field. Each read must fill it
                    // completely or the parse aborts with an IOException.
                    final byte[] byteBuffer = new byte[SIZE_OF_EPS_INT32];
                    fis = new BufferedInputStream(new FileInputStream(areaInfoFile));

                    // The file begins with a record count. All values that follow are
                    // little-endian 32-bit ints. Each record holds an index (the paper-size code),
                    // width, height and an area count, followed by that many area entries of five
                    // ints: layout type, then top, left, bottom and right margins.
                    if (SIZE_OF_EPS_INT32 != fis.read(byteBuffer, 0, SIZE_OF_EPS_INT32)) {
                        throw new IOException();
                    }
                    // A count of 0, or a negative count (last byte 0x80 or above), makes the loop
                    // run zero times. That yields an empty table, which is still cached and
                    // timestamped.
                    final int paperNum = toInt(byteBuffer);

                    for (int i = 0; i < paperNum; i++) {
                        // A new Info_paper is created for each record with the no-argument
                        // constructor. Fields not set below keep whatever that constructor
                        // assigns.
                        final Info_paper info_paper = new Info_paper();
                        if (SIZE_OF_EPS_INT32 != fis.read(byteBuffer, 0, SIZE_OF_EPS_INT32)) {
                            throw new IOException();
                        }
                        // This is the key the record is stored under; a later record with the same
                        // index replaces an earlier one in the table.
                        int index = toInt(byteBuffer);
                        if (SIZE_OF_EPS_INT32 != fis.read(byteBuffer, 0, SIZE_OF_EPS_INT32)) {
                            throw new IOException();
                        }
                        // Width and height must be set before the area loop, because the margin
                        // arithmetic below reads them back through getPaper_width and
                        // getPaper_height.
                        info_paper.setPaper_width(toInt(byteBuffer));
                        if (SIZE_OF_EPS_INT32 != fis.read(byteBuffer, 0, SIZE_OF_EPS_INT32)) {
                            throw new IOException();
                        }
                        info_paper.setPaper_height(toInt(byteBuffer));
                        if (SIZE_OF_EPS_INT32 != fis.read(byteBuffer, 0, SIZE_OF_EPS_INT32)) {
                            throw new IOException();
                        }
                        // Number of area entries for this record. A value of 0 or less leaves all
                        // margin fields of this Info_paper untouched.
                        final int areaNum = toInt(byteBuffer);

                        // Every area entry is read in full, 20 bytes, even when its layout type is
                        // ignored. This keeps the stream aligned on the next entry or record.
                        for (int j = 0; j < areaNum; j++) {
                            if (SIZE_OF_EPS_INT32 != fis.read(byteBuffer, 0, SIZE_OF_EPS_INT32)) {
                                throw new IOException();
                            }
                            final int layoutType = toInt(byteBuffer);
                            if (SIZE_OF_EPS_INT32 != fis.read(byteBuffer, 0, SIZE_OF_EPS_INT32)) {
                                throw new IOException();
                            }
                            final int topMargin = toInt(byteBuffer);
                            if (SIZE_OF_EPS_INT32 != fis.read(byteBuffer, 0, SIZE_OF_EPS_INT32)) {
                                throw new IOException();
                            }
                            final int LeftMargin = toInt(byteBuffer);
                            if (SIZE_OF_EPS_INT32 != fis.read(byteBuffer, 0, SIZE_OF_EPS_INT32)) {
                                throw new IOException();
                            }
                            final int buttomMargin = toInt(byteBuffer);
                            if (SIZE_OF_EPS_INT32 != fis.read(byteBuffer, 0, SIZE_OF_EPS_INT32)) {
                                throw new IOException();
                            }
                            final int RightMargin = toInt(byteBuffer);
                            // Only types 1 and 2 are stored; any other type falls to default and
                            // is dropped after its margins have been consumed. If several entries
                            // share a type, the values of the last one win.
                            switch (layoutType) {
                                case 1:
                                    // 周辺無し
                                    info_paper.setTopMargin(topMargin);
                                    info_paper.setLeftMargin(LeftMargin);
                                    // Borderless case: the top and left margins are kept, and the
                                    // printable size is the paper size minus both opposite
                                    // margins. For example, height 4000 with top 100 and bottom 60
                                    // gives 3840. Negative margins enlarge the result instead:
                                    // 4000 - (-20) - (-20) = 4040.
                                    info_paper.setPaper_height_boderless(info_paper.getPaper_height() - topMargin - buttomMargin);
                                    info_paper.setPaper_width_boderless(info_paper.getPaper_width() - LeftMargin - RightMargin);
                                    break;
                                case 2:
                                    // 周辺あり
                                    info_paper.setTopMargin_border(topMargin);
                                    info_paper.setLeftMargin_border(LeftMargin);
                                    // The bordered case uses the same arithmetic but writes the
                                    // _border and _boder fields, so one record fills both sets
                                    // when it carries both a type 1 and a type 2 entry.
                                    info_paper.setPaper_height_boder(info_paper.getPaper_height() - topMargin - buttomMargin);
                                    info_paper.setPaper_width_boder(info_paper.getPaper_width() - LeftMargin - RightMargin);
                                    break;
                                default:
                                    break;
                            }

                        }
                        // Boxes the index as the key; records are added in file order.
                        areaInfo.put(Integer.valueOf(index), info_paper);

                    }
                    // Both cache fields are updated only after every record has parsed without
                    // error, so a partly read file never becomes the cache.
                    areaInfoTimeStamp = areaInfoFile.lastModified();
                    areaInfoCache = areaInfo;
                } catch (final FileNotFoundException e) {
                    e.printStackTrace();
                    // A missing file and a short or unreadable one both end as null. getStringId
                    // then falls back to the built-in rows, and the earlier cache and timestamp
                    // stay in place.
                    areaInfo = null;
                } catch (final IOException e) {
                    e.printStackTrace();
                    areaInfo = null;
                } finally {
                    // Closing the BufferedInputStream also closes the FileInputStream it wraps.
                    // Close errors are swallowed because the result, a table or null, has already
                    // been decided.
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (final IOException e) {
                        }
                    }
                }
            }
            // Returns the cached table, a freshly parsed one, or null.
            return areaInfo;
        }

        /**
         * リトルエンディアンの4バイトをintに変換します.
         */
        static int toInt(final byte[] bs) {
            // Combines the first four bytes of the array, least significant first; the array must
            // hold at least four bytes. For example, {0x02, 0x01, 0x00, 0x00} gives 0x02 | (0x01
            // << 8) = 258.
            int res = 0;
            for (int i = 0; i < SIZE_OF_EPS_INT32; i++) {
                // The & 0xff mask prevents sign extension: without it, a byte 0xFF would widen to
                // -1 and set every upper bit. A last byte of 0x80 or more lands in the sign bit,
                // so {0, 0, 0, 0x80} yields Integer.MIN_VALUE.
                res = res | ((bs[i] & 0xff) << (i * 8));
            }
            return res;
        }

    }

    /**
     * セットされている給紙元の情報に給紙元を表わす文字列を対応づけたテーブルです.<br>
     */
    public static class PaperSource extends AbstractInfo {
        /**
         * Each paper-source key is a single bit: 1, 2, 4, 8, 16, 32, 64, 128, 256, 512 and 32768.
         * Lookup is by exact key, so a value with several bits set, such as 3, matches nothing and
         * returns -1.
         */
        public PaperSource() {
            sCodeTable.put(1, Integer.valueOf(R.string.EPS_MPID_REAR)); // 背面トレイ
            sCodeTable.put(2, Integer.valueOf(R.string.EPS_MPID_FRONT1));
            sCodeTable.put(4, Integer.valueOf(R.string.EPS_MPID_FRONT2));
            sCodeTable.put(32, Integer.valueOf(R.string.EPS_MPID_FRONT3));
            sCodeTable.put(64, Integer.valueOf(R.string.EPS_MPID_FRONT4));

            sCodeTable.put(8, Integer.valueOf(R.string.EPS_MPID_CDTRAY)); // CDトレイ

            sCodeTable.put(32768, Integer.valueOf(R.string.EPS_MPID_MPTRAY));
            sCodeTable.put(16, Integer.valueOf(R.string.EPS_MPID_REARMANUAL)); // 後方手差し

            sCodeTable.put(512, Integer.valueOf(R.string.EPS_MPID_MANUAL2));
            sCodeTable.put(256, Integer.valueOf(R.string.EPS_MPID_ROLL)); // ロール紙トレイ
            sCodeTable.put(128, Integer.valueOf(R.string.EPS_MPID_AUTO)); // 自動
        }
    }

    /**
     * 用紙タイプ情報に用紙タイプを表わす文字列を対応づけたテーブルです.<br>
     *
     */
    public static class PaperType extends AbstractInfo {
        /**
         * Paper-type codes are sparse, running from 0 to 60 plus 91 and 92. Gaps such as 1, 4 or 7
         * return -1 from getStringId and getID.
         */
        public PaperType() {
            sCodeTable.put(0, Integer.valueOf(R.string.EPS_MTID_PLAIN));

            sCodeTable.put(2, Integer.valueOf(R.string.EPS_MTID_IRON));

            sCodeTable.put(3, Integer.valueOf(R.string.EPS_MTID_PHOTOINKJET));

            sCodeTable.put(5, Integer.valueOf(R.string.EPS_MTID_MATTE));

            sCodeTable.put(6, Integer.valueOf(R.string.EPS_MTID_PHOTO));

            sCodeTable.put(8, Integer.valueOf(R.string.EPS_MTID_MINIPHOTO));

            sCodeTable.put(11, Integer.valueOf(R.string.EPS_MTID_PGPHOTO));

            sCodeTable.put(12, Integer.valueOf(R.string.EPS_MTID_PSPHOTO));

            sCodeTable.put(13, Integer.valueOf(R.string.EPS_MTID_PLPHOTO));

            sCodeTable.put(15, Integer.valueOf(R.string.EPS_MTID_ARCHMATTE));

            sCodeTable.put(16, Integer.valueOf(R.string.EPS_MTID_WATERCOLOR));

            sCodeTable.put(24, Integer.valueOf(R.string.EPS_MTID_ECOPHOTO));

            sCodeTable.put(25, Integer.valueOf(R.string.EPS_MTID_VELVETFINEART));

            sCodeTable.put(27, Integer.valueOf(R.string.EPS_MTID_HAGAKIRECL));

            sCodeTable.put(28, Integer.valueOf(R.string.EPS_MTID_HAGAKIINKJET));

            sCodeTable.put(29, Integer.valueOf(R.string.EPS_MTID_PHOTOINKJET2));

            sCodeTable.put(31, Integer.valueOf(R.string.EPS_MTID_MATTEMEISHI));

            sCodeTable.put(32, Integer.valueOf(R.string.EPS_MTID_HAGAKIATENA));

            sCodeTable.put(37, Integer.valueOf(R.string.EPS_MTID_ENVELOPE));

            sCodeTable.put(38, Integer.valueOf(R.string.EPS_MTID_PLATINA));

            sCodeTable.put(39, Integer.valueOf(R.string.EPS_MTID_ULTRASMOOTH));

            sCodeTable.put(41, Integer.valueOf(R.string.EPS_MTID_PHOTOSTD));

            sCodeTable.put(42, Integer.valueOf(R.string.EPS_MTID_GLOSSYHAGAKI));

            sCodeTable.put(43, Integer.valueOf(R.string.EPS_MTID_GLOSSYPHOTO));

            sCodeTable.put(44, Integer.valueOf(R.string.EPS_MTID_GLOSSYCAST));

            sCodeTable.put(47, Integer.valueOf(R.string.EPS_MTID_THICKPAPER));

            sCodeTable.put(50, Integer.valueOf(R.string.EPS_MTID_BSMATTE_DS));

            sCodeTable.put(51, Integer.valueOf(R.string.EPS_MTID_3D));

            sCodeTable.put(52, Integer.valueOf(R.string.EPS_MTID_LCPP));

            sCodeTable.put(53, Integer.valueOf(R.string.EPS_MTID_PREPRINTED));

            sCodeTable.put(54, Integer.valueOf(R.string.EPS_MTID_LETTERHEAD));

            sCodeTable.put(55, Integer.valueOf(R.string.EPS_MTID_RECYCLED));

            sCodeTable.put(56, Integer.valueOf(R.string.EPS_MTID_COLOR));

            sCodeTable.put(59, Integer.valueOf(R.string.EPS_MTID_PLAIN_ROLL_STICKER));

            sCodeTable.put(60, Integer.valueOf(R.string.EPS_MTID_GROSSY_ROLL_STICKER));

            sCodeTable.put(91, Integer.valueOf(R.string.EPS_MTID_CDDVD));
            sCodeTable.put(92, Integer.valueOf(R.string.EPS_MTID_CDDVDHIGH));
        }
    }

    /**
     * 日付印刷の情報に日付印刷方法を表わす文字列が
     * 対応づけたテーブルです.<br>
     *
     */
    public static class PrintDate extends AbstractInfo {
        /**
         * Date-print codes are 0 to 3; any other code gives -1.
         */
        public PrintDate() {
            sCodeTable.put(0, Integer.valueOf(R.string.EPS_PD_NONE));
            sCodeTable.put(1, Integer.valueOf(R.string.EPS_PD_DATETYPE1));
            sCodeTable.put(2, Integer.valueOf(R.string.EPS_PD_DATETYPE2));
            sCodeTable.put(3, Integer.valueOf(R.string.EPS_PD_DATETYPE3));
        }
    }

    /**
     * 品質の情報に品質を表わす文字列が
     * 対応づけたテーブルです.<br>
     *
     */
    public static class Quality extends AbstractInfo {

        /**
         * Quality codes are 1, 2 and 4. Neither 0 nor 3 is registered, so both resolve to -1.
         */
        public Quality() {
            sCodeTable.put(1, Integer.valueOf(R.string.EPS_MQID_DRAFT));
            sCodeTable.put(2, Integer.valueOf(R.string.EPS_MQID_STANDARD));
            sCodeTable.put(4, Integer.valueOf(R.string.EPS_MQID_BEST));
        }
    }

    /**
     * プリンタステータスクラス.
     */
    public static class StatusTable {
        /**
         * Static table keyed by the EPS_PRNST_ constants. Each value is {title string ID, text
         * string ID}, the reverse of ErrorTable's message-then-title order, so index 0 here is the
         * title.
         */
        protected static Hashtable<Integer, Integer[]> sCodeTable = new Hashtable<Integer, Integer[]>();
        static {
            sCodeTable.put(Integer.valueOf(EPS_PRNST_IDLE), new Integer[]{ R.string.EPS_PRNST_IDLE_TITLE, R.string.EPS_PRNST_IDLE });
            sCodeTable.put(Integer.valueOf(EPS_PRNST_PRINTING), new Integer[]{ R.string.EPS_PRNST_PRINTING_TITLE, R.string.EPS_PRNST_PRINTING });
            sCodeTable.put(Integer.valueOf(EPS_PRNST_BUSY), new Integer[]{ R.string.EPS_PRNST_BUSY_TITLE, R.string.EPS_PRNST_BUSY });
            sCodeTable.put(Integer.valueOf(EPS_PRNST_CANCELLING), new Integer[]{ R.string.EPS_PRNST_CANCELLING_TITLE, R.string.EPS_PRNST_CANCELLING });
        }
        /**
             * ステータスによって大タイトルと文字列IDを返す。
             * @param sttCode プリンタステータスコード
             * @return 大タイトルと文字列ID (該当なし=null)
             */
        public static Integer[] getStringId(final int sttCode) {
            // Returns the shared two-element array or null. EPS_PRNST_ERROR (4), and any other
            // code without a row, gives null.
            return sCodeTable.containsKey(Integer.valueOf(sttCode)) ? sCodeTable.get(Integer.valueOf(sttCode)) : null;
        }

    }

}
