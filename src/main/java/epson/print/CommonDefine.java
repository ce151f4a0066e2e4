/*
 * Holds shared constants as interface fields, which Java makes implicitly public, static and
 * final, so implementing classes see them unqualified. The int values are message, state and mode
 * codes that are not unique across groups: 3, 5, 6, 7, 17, 19 and 21 each belong to more than one
 * name, so a receiver must already know which group a code comes from. Path strings are built from
 * the external storage root read once when the interface is initialised. The string keys mix query
 * fragments, preference and extra names, MIME types and file extensions.
 */
package epson.print;

import android.os.Environment;

public interface CommonDefine {

    /**
     * Leading '&' and trailing '=' let this key be appended after an earlier parameter with its
     * value concatenated straight after, like the other '&' keys below.
     */
    final static String CN2 = "&CN2=";
    /**
     * Dotted three-part strings compare correctly as text only while every part is a single digit;
     * "2.10.0" would sort before "2.3.0".
     */
    final static String CUPCAKE = "1.5.0";
    final static String DONUT = "1.6.0";
    final static String ECLAIR = "2.0.0";
    final static String ECLAIR_0_1 = "2.0.1";
    final static String ECLAIR_MR1  = "2.1.0";
    final static String FROYO = "2.2.0";
    final static String GINGERBREAD = "2.3.0";
    final static String GINGERBREAD_MR1 = "2.3.3";
    final static String HONEYCOMB = "3.0.0";
    final static String HONEYCOMB_R1 = "3.1.0";
    final static String HONEYCOMB_R2 = "3.2.0";
    final static int GOTTOTALPAGE = 2;
    /**
     * A default range of 1 to 1 selects only the first page; pages count from 1.
     */
    final static int DEFAULT_STARTPAGE = 1;
    final static int DEFAULT_ENDPAGE = 1;
    static final int SELECT_IMAGE = 1;
    static final int PRINTER_CHANGED = 5;
    final static int INIT = 10;
    final static int UPDATE_COUNT_IMAGE = 9;
    final static int UPDATE_UI = 4;
    final static int UPDATE_STATE_VIEW = 18;

    /**
     * Two success results, 0 and 31; a check for success must accept both.
     */
    final static int CONVERTED_OK = 0;
    final static int CONVERTED_OK_EC = 31;
    /**
     * Contiguous 0 to 4; FROM_PHOTO shares 0 with CONVERTED_OK, PRINT_PHOTO and UPDATE_DATA, so
     * compare only within this group.
     */
    final static int FROM_PHOTO = 0;
    final static int FROM_SCAN = 1;
    final static int FROM_WEB = 2;
    final static int FROM_DOCUMENT = 3;
    final static int FROM_ONLINE_STORAGE = 4;
    /**
     * Not a compile-time constant, so it is evaluated once when the interface is initialised;
     * IS_MEDIAMOUNTED below is likewise a snapshot that never changes if storage is mounted or
     * removed later.
     */
    final static String DEFAULT_DIR = Environment.getExternalStorageDirectory().getPath();
    /**
     * The constant is the receiver of equals, so a null storage state yields false instead of a
     * NullPointerException.
     */
    final static boolean IS_MEDIAMOUNTED = Environment.MEDIA_MOUNTED.equals(
        Environment.getExternalStorageState());
    final static String DEFAULT_FOLDER = DEFAULT_DIR + "/Android/data/epson";
    /**
     * These folders end with '/', so file names can be appended directly; folders without a
     * trailing slash, such as SUPPORT_MEDIA_FOLDER, need "/" added first.
     */
    final static String INFO_FOLDER_REMOTEPRINTER = DEFAULT_DIR
    + "/Android/data/com.epson.mobilephone.cameracopy/printers/";
    final static String INFO_FOLDER_IPPRINTER = DEFAULT_DIR
    + "/Android/data/com.epson.mobilephone.cameracopy/ipprinters/";
    final static String SUPPORT_MEDIA_FOLDER = DEFAULT_DIR
    + "/Android/data/com.epson.mobilephone.cameracopy/files";
    /**
     * Three versions of each data file share one folder: current, saved and previous.
     */
    final static String SUPPORTED_MEDIA = SUPPORT_MEDIA_FOLDER + "/supported_media.dat";
    final static String SAVE_SUPPORTED_MEDIA = SUPPORT_MEDIA_FOLDER + "/save_supported_media.dat";
    final static String PRE_SUPPORTED_MEDIA = SUPPORT_MEDIA_FOLDER + "/pre_supported_media.dat";
    final static String AREA_INFO = SUPPORT_MEDIA_FOLDER + "/area_info.dat";
    final static String SAVE_AREA_INFO = SUPPORT_MEDIA_FOLDER + "/save_area_info.dat";
    final static String PRE_AREA_INFO = SUPPORT_MEDIA_FOLDER + "/pre_area_info.dat";

    /**
     * Root of the temporary tree; the print, preview, thumbnail, scan, PDF and view folders below
     * all sit inside it, and PRINT_TEMP_FOLDER sits inside PRINT_FOLDER.
     */
    final static String DEFAULT_TEMP_FOLDER = DEFAULT_DIR + "/Android/data/com.epson.mobilephone.cameracopy/epson_iprint";
    final static String PRINT_FOLDER = DEFAULT_TEMP_FOLDER + "/"  + "print";
    final static String PRINT_TEMP_FOLDER = PRINT_FOLDER + "/"  + "temp";
    final static String PREVIEW_FOLDER = DEFAULT_TEMP_FOLDER + "/"  + "preview";
    /**
     * The leading dot hides the folder from ordinary listings on Unix-like file systems.
     */
    final static String THUMBNAIL_FOLDER = DEFAULT_TEMP_FOLDER + "/"  + ".thumbnail";
    final static String SCAN_SCANNED_IMAGE_PATH = DEFAULT_TEMP_FOLDER + "/"  + "tempScan/";
    final static String PDF_FOLDER = DEFAULT_TEMP_FOLDER + "/"  + "PDF";
    final static String TEMP_VIEW_FOLDER = DEFAULT_TEMP_FOLDER + "/"  + "tempView";

    /**
     * This path contains a space, so it must be quoted wherever it is split on whitespace.
     */
    final static String EPSONIPRINT_FOLDER = DEFAULT_DIR + "/" + "Epson iPrint/";
    final static String EPSONIPRINT_DOWNLOAD_FOLDER = DEFAULT_DIR + "/Android/data/com.epson.mobilephone.cameracopy/download/";
    /**
     * 1024 * 1024 = 1,048,576; the product fits in int before widening to long.
     */
    final static long MAX_SIZE_FILE = 1024*1024;
    final static int SAVE_BITMAP = 1;
    final static int PRINT_MODE = 1;
    final static int PREVIEW_MODE = 0;
    final static int REQUEST_PRINT = 255;
    final static int REQUEST_SETTING = 254;
    /**
     * 0xEF is 239, above the other codes in this group.
     */
    public final static int STARTTHREADSAVE = 0xEF;
    static final int UPDATE_DATA = 0;
    /**
     * 0x13 is 19, the same as MOVESTART, and ON_BACK 0x12 is 18, the same as UPDATE_STATE_VIEW.
     */
    static final int NEWPHOTO = 0x13;
    static final int ON_BACK = 0x12;
    static final int UPDATE_PRINTSETTINGS = 33;
    static final int INITVIEW = 20;
    static final int HELP = 7;
    static final int UPDATE_BUTTON_TEXT_VIEW = 21;
    static final int START_PRINT = 22;
    /**
     * A contiguous block: ALL_REFRESH 0x6F (111), ALL_REFRESH_FINISH 0x70 (112), ALL_REFRESH_START
     * 0x71 (113), ALL_REFRESH_DRAW_END 0x72 (114).
     */
    static final int ALL_REFRESH_START = 0x71;
    static final int ALL_REFRESH_DRAW_END = 0x72;
    static final int ALL_REFRESH_FINISH = 0x70;
    static final int ALL_REFRESH = 0x6F;
    static final int MOVESTART = 19;
    /**
     * 21 is also UPDATE_BUTTON_TEXT_VIEW and ADD_PHOTO_CODE.
     */
    static final int MOVEEND = 21;
    static final int START_PREVIEW = 11;
    static final int PERFORM_PRINT = 5;
    static final int OPEN_PDF = 13;
    static final int SHOW_EC_ERROR_DIALOG = 39;

    public static final int CONVERT_FINISH = 2;

    public static final int PRINT_PHOTO = 0;
    public static final int PRINT_WEB = 1;
    /**
     * Unlike the '&' keys, LG2= has no separator, so it can follow headUrl's trailing '?'
     * directly.
     */
    public static final String LG2 = "LG2=";
    public static final String LOG = "logging";
    public static final String OATR = "&OATR=";
    public static final String OSC = "&OSC=";
    public static final String OSV = "&OSV=";
    public static final String PRN = "&PRN=";
    public static final String COLOR_CURRENT = "current color";
    public static final String NO_PRINT = "InkjetCommon";
    public static final String PRESCAN_COUNT_NUMBER = "PreScanCountNumber";
    public static final String COUNT_NUMBER = "CountNumber";
    public static final String ImageExist = "ImageExist";
    public static final String EPSON = "EPSON";

    /**
     * REFRESH, SETTING_DONE and ADD_PRINTER all equal 3 and cannot be told apart by value.
     */
    public static final int REFRESH = 3;
    public static final int SETTING_DONE = 3;
    public static final int ADD_PRINTER = 3;
    public static final int ADD_SCANNER = 4;
    public static final int CHANGE_ORENTATION = 5;
    public static final int VIEW_WEB = 2;
    public static final int VIEW_ALBUM = 0;
    public static final int CAMERA = 1;
    public static final int ADD_PHOTO_CODE = 21;
    public static final int ADD_PHOTO = 22;
    public static final int ADD_PHOTO_PRINT= 17;
    public static final int LOAD_IMAGE = 17;
    public static final int END_SETTING = 0x8;
    public static final int SETTING = 6;
    public static final int FIRST_ZOOMCONTROL = 7;
    public static final int UPDATE_ZOOMCONTROL = 5;

    public final static int UPDATE_GALLERY = 6;
    public final static String EQUAL_MARK = "=";
    public final static String NUMBER_IMAGE = "Number_image";
    public static final int FINISH = 0x7;
    /**
     * Values 1, 2 and 4 look like bit flags, but DOCUMENT 5 equals BODERLESS | CD_BODER, so treat
     * these as plain values, never combined.
     */
    public static final int BODERLESS = 1;
    public static final int BODER = 2;
    public static final int CD_BODER = 4;
    public static final int DOCUMENT = 5;
    public static final String QUESTION_MARK = "?";
    public static final String OK = "OK";
    public static final String CANCEL = "Cancel";
    public static final String INFO_IMAGE= "Info Image";
    public static final String PREFS_INFO_PRINT = "PrintSetting";
    public static final String PREFS_INFO_COPY = "CopySetting";
    public static final String PREFS_NAME_PATH = "path_photo";
    public static final String RE_SEARCH = "RE_SEARCH";
    public static final String ACC_NAME = "accountName";
    public static final int OPEN_ERROR = 0x6;
    public static final int GETSIZEMAX = 33;
    public static final int PASSPROTECTED = 1;
    public static final int DISSDIALOG = 34;
    public static final String DEFAULT_IMGANE_NAME = "image_";
    public static final String FILE_SECURE_INSDCARD = ".android_secure";
    /**
     * MIME types pair with the FileType_ extensions below, such as DOCX_TYPE_2 with ".docx".
     */
    public static final String PDF_TYPE= "application/pdf";
    public static final String IMAGE_TYPE = "image/jpeg";
    public static final String IMAGE_TYPE_BMP = "image/bmp";
    public static final String IMAGE_TYPE_PNG = "image/png";
    public static final String DOWNLOAD_PATH= "downloadPath";
    public static final String FILE_PATH= "FILE_PATH";
    public static final String DOC_TYPE_1 = "application/msword";
    public static final String DOCX_TYPE_2 = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    // add for extension exel and powerpoint file
    public static final String EXCEL_TYPE_1 = "application/vnd.ms-excel";
    public static final String EXCEL_TYPE_2 = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    public static final String POWERPOINT_TYPE_1 = "application/vnd.ms-powerpoint";
    public static final String POWERPOINT_TYPE_2 = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

    public static final String HTML_TYPE = "text/html";
    public static final String RTF_TYPE = "application/rtf";
    public static final String TEXT_TYPE = "text/plain";
    public static final String CSV_TYPE = "text/csv";
    /**
     * GOOGLE's value is a prefix of GOOGLEUSERCONTENT's, so a contains or startsWith test on
     * GOOGLE also matches the longer key; test the longer one first when they must be told apart.
     */
    public static final String GOOGLE = "google";
    public static final String GOOGLEUSERCONTENT = "googleusercontent";
    public static final String GOOGLE_TYPE = "com.google";
    public static final String DOC_SERVICE = "writely";
    public static final String SPREADSHEETS = "spreadsheets";
    public static final String EXEL_SERVICE = "wise";

    public static final String LIST_ALBUM= "listAlbum";
    public static final String SAVE_URL="SaveUrl";
    public static final String URL_FAQ="iprt";
    public static final String URL_ONLINE_REGISTRATION="eRegistration";
    public static final String URL_INK="buyink";
    // privacy policy url
    public static final String URL_PRIVACY= "https://www.connect-portal.example/privacyw";
    public static final String URL_TUTORIAL ="iPrintOtherInfo";
    public static final String headUrl = "http://go.redirect-host.example/redirect.aspx?";



    public final static String SETTING_PHOTO="settingPhoto";
    public final static String  SELECTED_IM="selected_image";
    public final static String STR_SETTING_PHOTO="strSettingPhoto";
    public final static String STR_SETTING_PHOTO_NUMBER="strSettingPhotoNumber";
    public static final String SPACE = " ";
    public static final String SID = "&SID=";
    public static final String CTC = "&CTC=";
    public static final String APP_NAME = "Google/1.0";

    public static final int DOUBLE_TAB = 8;

    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_DOCFILENAME = "extraDocFile";
    public static final String SEND_DOCUMENT_VIEW = "send document";
    public static final int PICTURE_RESULT = 0;
    public static final int PICTURE_WIDTH = 150;
    public static final int PICTURE_HEIGHT = 150;

    //var for Remote Operation
    public static final String REMOTE_OPERATION_UUID = "UUID";

    public static final String STYPE = "typeprint";
    /**
     * MNT has no trailing slash, so startsWith(MNT) also matches a sibling such as "/mntx";
     * MOUNT_DIR matches only paths inside "/mnt/".
     */
    public static final String MNT = "/mnt";
    public static final String MOUNT_DIR = "/mnt/";
    public static final String ALBUM = "album";
    public static final String URL = "url";
    public static final String ARD = "ARD";
    public static final String ARDAPI = "ARDAPI";
    /**
     * Ends with '.', so a final part is appended: "1.0." + "2" gives "1.0.2".
     */
    public static final String ARDAPINUM = "1.0.";
    public static final String HTTP_PREFIX = "http://";

    public static final String DEVICE_INFO = "DeviceInfo";

    /**
     * Same strings as FileType_JPG, FileType_PNG, FileType_BMP and FileType_JPEG; all are
     * lowercase with the dot, so a case-sensitive endsWith test needs the file name lowercased
     * first.
     */
    public static final String IMAGE_EXTENSIVE_1 = ".jpg";
    public static final String IMAGE_EXTENSIVE_2 = ".png";
    public static final String IMAGE_EXTENSIVE_4 = ".bmp";
    public static final String IMAGE_EXTENSIVE_7 = ".jpeg";
    public static final String FILE_NAME = "fileName";

    /**
     * ID_SAVEIMAGE is 0, separate from the view IDs 1 to 3.
     */
    public static final int ID_VIEWIMAGE = 1;
    public static final int ID_VIEWPDF = 2;
    public static final int ID_VIEWDOCUMENT = 3;
    public static final int ID_SAVEIMAGE = 0;

    /**
     * Starts with '/', so it is appended to a root such as DEFAULT_DIR without an extra separator.
     */
    public final static String FILE_THUMBNAIL = "/dcim/.thumbnails";

    public static final int ITEM_WIDTH = 96;
    public static final int ITEM_HEIGHT = 96;
    public static final String FileType_BMP = ".bmp";
    public static final String FileType_JPG = ".jpg";
    public static final String FileType_JPEG = ".jpeg";
    public static final String FileType_PNG = ".png";
    public static final String FileType_PDF = ".pdf";
    public static final String FileType_WORD_1 = ".doc";
    public static final String FileType_WORD_2 = ".docx";
    public static final String FileType_EXCEL_1 = ".xls";
    public static final String FileType_EXCEL_2 = ".xlsx";
    public static final String FileType_POWERPOINT_1 = ".ppt";
    public static final String FileType_POWERPOINT_2 = ".pptx";

    public static final String FileType_HTML_1 = ".htm";
    public static final String FileType_HTML_2 = ".html";
    public static final String FileType_RTF = ".rtf";
    public static final String FileType_CSV = ".csv";
    public static final String FileType_TXT = ".txt";

    public static final String IMAGE_TEMP = ".temp";
    public static final String DOT = ".";

    public static final String UNDER_BAR = "_";

    public static final String SLASH ="/";

    /**
     * END_PRINT and UPDATE_UI also equal 4, the same as START_CONVERT.
     */
    public static final int START_CONVERT = 4;
    public static final int END_CONVERT = 20;
    public static final int MAX_PRINT_FILE = 2;

    /**
     * An inner and outer radius in the same unit; the outer exceeds the inner by 73.
     */
    public static final int CDRadiusIn = 43;
    public static final int CDRadiusOut = 116;
    public static final String CONVERTED_PAGE = "CONVERTED_PAGE";


    public static final int END_PRINT = 4;

    /**
     * 31, between these two codes, is CONVERTED_OK_EC.
     */
    public final static int START_POLLING_PREVIEW = 30;
    public final static int END_POLLING_PREVIEW = 32;
}
