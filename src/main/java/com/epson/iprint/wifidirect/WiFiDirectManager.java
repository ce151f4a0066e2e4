/*
 * Static entry points for connecting to a printer or scanner over its own access point (SimpleAP)
 * or Wi-Fi Direct. The query methods read the current network from WifiManager and let WiFiUtils
 * or WiFiP2pUtils classify it. The action methods build intents for the connection and settings
 * activities, with extras that pick each behaviour. A per-device-type auto-connect SSID is kept in
 * the "PREFS_WIFI" shared preferences; the restore, disable and isNeedConnectSimpleAp methods act
 * only once setAutoConnectSSID has stored one.
 */
package com.epson.iprint.wifidirect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;

public class WiFiDirectManager {

    /** 接続時のタイムアウト */
    static final public int TIMEOUT_CONNECTING = 60;

    /** SimpleAP切断時にプリンタへ設定するタイムアウト */
    static final public int TIMEOUT_WIFIDIRECTMODE = 120;

    /**
     * These type strings are appended to "AUTOCONNECT_SSID." to form the preference keys, so
     * "printer" reads and writes "AUTOCONNECT_SSID.printer"; printer and other fall back to each
     * other, scanner falls back to nothing.
     */
    static final public String DEVICE_TYPE_OTHER = "other";
    static final public String DEVICE_TYPE_PRINTER = "printer";
    static final public String DEVICE_TYPE_SCANNER = "scanner";

    private static final String TAG = "WiFiDirectManager";

    /**
     * Static and never reset, so EPLog.isDebuggable runs only on the first checkDebuggable call in
     * the process and later calls return at once.
     */
    static boolean bCheckDebuggable = false;

    /**
     *  debuggableのチェック
     */
    static void checkDebuggable(Context context){
        if(!bCheckDebuggable){
            EPLog.isDebuggable(context);
            bCheckDebuggable = true;
        }
    }

    /**
     *  端末内のプリンタと接続可能な状況か確認します
     */
    static public boolean canConnectLocalPrinter(Context context) {
        // Most entry points call checkDebuggable first so the debuggable state is read before any
        // EPLog output.
        checkDebuggable(context);
        return WiFiUtils.canConnectLocalPrinter(context);
    }

    /**
     * WiFiの設定状態を確認します
     */
    static public boolean isWifiEnabled(Context context) {
        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        return wm.isWifiEnabled();
    }

    /**
     *  プリンタとSimpleAPで接続しているかどうかを確認します.
     */
    static public boolean isSimpleAP(Context context) {
        checkDebuggable(context);
        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // The current network id is turned into its SSID, and only that string decides the answer,
        // so an unknown or missing SSID depends on how WiFiUtils.isSimpleAP treats it.
        String ssid = WiFiUtils.getSSID(wm, WiFiUtils.getCurNetworkId(wm));
        return WiFiUtils.isSimpleAP(ssid);
    }

    /**
     *  プリンタとFY'13のSimpleAPで接続しているかどうかを確認します
     */
    static public boolean isWifiDirectFY13(Context context) {
        checkDebuggable(context);
        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // Same lookup as isSimpleAP, but the SSID is tested against the narrower FY'13 Wi-Fi
        // Direct pattern.
        String ssid = WiFiUtils.getSSID(wm, WiFiUtils.getCurNetworkId(wm));
        return WiFiUtils.isSimpleAPFY13WiFiDirect(ssid);
    }

    /**
     *  プリンタとWi-Fi Direct(P2P)で接続しているかどうかを確認します
     */
    static public boolean isWifiDirectP2P(Context context) {
        // P2P state is checked through WiFiP2pUtils with the context rather than by SSID, so it is
        // independent of the SimpleAP checks above.
        return WiFiP2pUtils.isConnectedWiFiP2P(context);
    }

    /**
     * 現在接続しているSSIDを取得します
     */
    static public String getCurSSID(Context context) {
        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        return WiFiUtils.getSSID(wm, WiFiUtils.getCurNetworkId(wm));
    }

    /**
     WiFiを有効にする画面を起動します。
     戻り値なし。有効になるかどうかは呼び出し元で isWifiEnabled で別で判定することになる。
     @see WiFiDirectManager#isWifiEnabled
     */
    static public void enableWiFi(Context context) {
        // progress true with wifisettings false asks ActivityControlWiFi to turn Wi-Fi on;
        // settingWiFi differs only by setting wifisettings to true.
        Intent intent = new Intent(context, ActivityControlWiFi.class);
        intent.putExtra("com.epson.iprint.wifidirect.progress", true);
        intent.putExtra("com.epson.iprint.wifidirect.wifisettings", false);
        context.startActivity(intent);
    }

    /**
     WiFiを有効にする画面を起動します。
     結果は onActivityResult に返す。
     */
    static public void enableWiFiForResult(Activity activity, int requestCode) {
        // Same extras as enableWiFi, but the outcome comes back to this activity's
        // onActivityResult under requestCode.
        Intent intent = new Intent(activity, ActivityControlWiFi.class);
        intent.putExtra("com.epson.iprint.wifidirect.progress", true);
        intent.putExtra("com.epson.iprint.wifidirect.wifisettings", false);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     WiFi設定ページを表示します。
     戻り値なし。設定されるかどうかは呼び出し元で isWifiEnabled, isSimpleAP などで別で
     判定することになる。
     @see WiFiDirectManager#isWifiEnabled
     @see WiFiDirectManager#isSimpleAP
     */
    static public void settingWiFi(Context context) {
        Intent intent = new Intent(context, ActivityControlWiFi.class);
        intent.putExtra("com.epson.iprint.wifidirect.progress", true);
        // wifisettings true is the only difference from enableWiFi and selects the settings page.
        intent.putExtra("com.epson.iprint.wifidirect.wifisettings", true);
        context.startActivity(intent);
    }

    /**
     *  指定したSSIDのSimple APに以前接続したことがあるAPの場合に、接続します.
     *  結果は onActivityResult に返します.
     */
    static public boolean connectKnownSimpleAP(Activity activity,
                                               String ssid, int requestCode) {
        checkDebuggable(activity);
        EPLog.d(TAG, "connectKnownSimpleAP()");
        // Known-AP mode: create false and no password extra, so ActivityConnectSimpleAP must use a
        // network the device already has; errors are shown there and needinfo is requested.
        Intent intent = new Intent(activity, ActivityConnectSimpleAP.class);
        intent.putExtra("com.epson.iprint.wifidirect.apname", ssid);
        intent.putExtra("com.epson.iprint.wifidirect.create", false);
        intent.putExtra("com.epson.iprint.wifidirect.showerror", true);
        intent.putExtra("com.epson.iprint.wifidirect.timeout",
                TIMEOUT_CONNECTING);
        intent.putExtra("com.epson.iprint.wifidirect.needinfo", true);
        activity.startActivityForResult(intent, requestCode);
        // Returns true whenever the activity was launched; whether the connection worked is only
        // known from the result.
        return true;
    }

    /**
     * 指定したSSIDとパスワードで新規にSimple APに接続します。
     * 結果は onActivityResult に返します。
     *  @see ActivityConnectSimpleAP
     */
    static public boolean connectNewSimpleAP(Activity activity,
                                             String ssid, String pass, int requestCode) {
        checkDebuggable(activity);
        EPLog.d(TAG, "connectNewSimpleAP()");
        // New-AP mode passes the password with create true, and turns off both error display and
        // needinfo, unlike connectKnownSimpleAP.
        Intent intent = new Intent(activity, ActivityConnectSimpleAP.class);
        intent.putExtra("com.epson.iprint.wifidirect.apname", ssid);
        intent.putExtra("com.epson.iprint.wifidirect.appass", pass);
        intent.putExtra("com.epson.iprint.wifidirect.create", true);
        intent.putExtra("com.epson.iprint.wifidirect.showerror", false);
        intent.putExtra("com.epson.iprint.wifidirect.timeout",
                TIMEOUT_CONNECTING);
        intent.putExtra("com.epson.iprint.wifidirect.needinfo", false);
        activity.startActivityForResult(intent, requestCode);

        return true;
    }

    /**
     *  復帰時などにSimpleAPに接続をします.
     *  自動接続SSIDが保存されていない場合はfalseを返します.
     */
    static public boolean restoreKnownSimpleAP(Context context,
                                               String deviceType) {
        boolean result = false;
        checkDebuggable(context);
        EPLog.d(TAG, "restoreKnownSimpleAP()");
        // The SSID goes through the printer/other fallback, so a saved "other" SSID can be used
        // when deviceType is "printer".
        String ssid = getAutoConnectSSID(context, deviceType);
        if (ssid == null) {
            EPLog.d(TAG, "getAutoConnectSSID == null");
        } else {
            // Same extras as connectKnownSimpleAP except needinfo, which is not set here.
            Intent intent = new Intent(context, ActivityConnectSimpleAP.class);
            intent.putExtra("com.epson.iprint.wifidirect.apname", ssid);
            intent.putExtra("com.epson.iprint.wifidirect.create", false);
            intent.putExtra("com.epson.iprint.wifidirect.showerror", true);
            intent.putExtra("com.epson.iprint.wifidirect.timeout",
                    TIMEOUT_CONNECTING);
            // Started without a request code, so no result reaches the caller; the return value
            // only says whether a saved SSID was found.
            context.startActivity(intent);
            result = true;
        }
        return result;
    }

    /**
     *  復帰時などにSimpleAPに接続をします。結果は onActivityResult に返します。
     */
    static public boolean restoreKnownSimpleApForResult(Activity activity,
                                                        String deviceType, int requestCode) {
        boolean result = false;
        checkDebuggable(activity);
        EPLog.d(TAG, "restoreKnownSimpleAP()");
        // Same lookup as restoreKnownSimpleAP; false means no activity was launched and no result
        // will arrive.
        String ssid = getAutoConnectSSID(activity, deviceType);
        if (ssid == null) {
            EPLog.d(TAG, "getAutoConnectSSID == null");
        } else {
            Intent intent = new Intent(activity, ActivityConnectSimpleAP.class);
            intent.putExtra("com.epson.iprint.wifidirect.apname", ssid);
            intent.putExtra("com.epson.iprint.wifidirect.create", false);
            intent.putExtra("com.epson.iprint.wifidirect.showerror", true);
            intent.putExtra("com.epson.iprint.wifidirect.timeout",
                    TIMEOUT_CONNECTING);
            activity.startActivityForResult(intent, requestCode);
            result = true;
        }
        return result;
    }

    /**
     *  WiFi Directを切る
     */
    static public boolean disableSimpleAP(Context context, String deviceType,
                                          String printerIp) {
        boolean result = false;
        checkDebuggable(context);
        // The SSID to drop is the saved auto-connect one for deviceType, not the network currently
        // joined.
        String ssid = getAutoConnectSSID(context, deviceType);
        if (ssid != null) {
            EPLog.d(TAG, "disableSimpleAP() deviceType = " + deviceType
                    + " printerIp = " + printerIp);
            WifiManager wm = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            // A network id of -1 means the SSID is not among the device's configured networks, and
            // then nothing is changed.
            int networkId = WiFiUtils.getNetworkId(wm, ssid);
            // 登録済みのSimpleAPの場合のみ切断する
            if ((networkId != -1) && WiFiUtils.isSimpleAP(ssid)) {
                // The printer timeout is sent before the network is disabled, while the device is
                // still on that network; its outcome does not affect the return value.
                WiFiUtils.setAutoGoTimeout(printerIp, TIMEOUT_WIFIDIRECTMODE);
                // The result is true only when WiFiUtils.disableSimpleAP reports success.
                if (WiFiUtils.disableSimpleAP(context, wm, networkId)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     *  WiFi Directを一時的に切ります
     */
    static public boolean disableSimpleAPTemp(Context context, String ssid,
                                              String printerIp) {
        boolean result = false;
        checkDebuggable(context);
        // Unlike disableSimpleAP, the SSID is given by the caller and the saved preference is not
        // read; a null SSID returns false at once.
        if (ssid != null) {
            EPLog.d(TAG, "disableSimpleAPTemp() ssid = " + ssid
                    + " printerIp = " + printerIp);
            WifiManager wm = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            int networkId = WiFiUtils.getNetworkId(wm, ssid);
            // 登録済みのSimpleAPの場合のみ切断する
            if ((networkId != -1) && WiFiUtils.isSimpleAP(ssid)) {
                WiFiUtils.setAutoGoTimeout(printerIp, TIMEOUT_WIFIDIRECTMODE);
                if (WiFiUtils.disableSimpleAP(context, wm, networkId)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 既知のSimple APの検索を開始します。結果はhandlerに通知されます。
     * 開始できなかった場合はnullを返します。
     *
     * @see Handler
     */
    static public SearchKnownSimpleAP searchKnownSimpleAP(Context context,
                                                          Handler handler, int idResult, int timeout) {
        SearchKnownSimpleAP obj = new SearchKnownSimpleAP();
        // A search that fails to start gives null, so callers must check before use;
        // interruputSearch accepts that null.
        if (!obj.start(context, handler, idResult, timeout)) {
            obj = null;
        }
        return obj;
    }

    /**
     * 検索を中断します
     */
    static public void interruputSearch(SearchKnownSimpleAP obj) {
        if (obj != null) {
            obj.interruput();
        }
    }

    /**
     * この端末が過去に接続したSSIDを取得します.<br>
     * <br>
     * 引数にnullまたは空文字が指定されたらnullを返します。<br>
     * <br>
     * printer の情報がなかったら other から、other の情報がなかったら printer からさがします。
     */
    static public String getAutoConnectSSID(Context context, String deviceType) {
        String ssid = null;
        SharedPreferences settings = context.getSharedPreferences(
                "PREFS_WIFI", Context.MODE_PRIVATE);
        // A null or empty deviceType is only logged, and the method returns null without reading
        // any key.
        if ((deviceType == null) || (deviceType.length() == 0)) {
            EPLog.e(TAG, "getAutoConnectSSID Ilegal param");
        } else {
            ssid = settings.getString("AUTOCONNECT_SSID"
                    + "." + deviceType, null);
            if (ssid == null) {
                // Fallback runs only when the exact key is missing: printer reads other, other
                // reads printer, and any other type, including scanner, stays null.
                if (DEVICE_TYPE_PRINTER.equals(deviceType)) {
                    // プリンタ -> 他の情報 scannerの情報は使わない
                    ssid = settings.getString(
                            "AUTOCONNECT_SSID" + "."
                                    + DEVICE_TYPE_OTHER, null);
                } else if (DEVICE_TYPE_OTHER.equals(deviceType)) {
                    // 特にしぼらないとき -> プリンタの情報
                    ssid = settings.getString(
                            "AUTOCONNECT_SSID" + "."
                                    + DEVICE_TYPE_PRINTER, null);
                }
            }
        }
        return ssid;
    }

    /**
     * 自動接続SSIDを設定します.<br>
     * <br>
     * 前後に余計な "が含まれている場合は取り除く<br>
     * deviceType は必須<br>
     */
    static public void setAutoConnectSSID(Context context, String SSID,
                                          String deviceType, String deviceName) {
        if (SSID == null) {
            EPLog.e(TAG, "SSID Ilegal param");
        } else {
            // Surrounding quotes are stripped first, so an SSID passed as "\"ABC\"" is stored as
            // ABC and later string comparisons use the bare name.
            SSID = WiFiUtils.removeQuotationsInSSID(SSID);
            EPLog.d(TAG, "setAutoConnectSSID :" + SSID);

            // The SSID is checked before deviceType; if the type is invalid nothing is written to
            // preferences or to the database.
            if ((deviceType == null) || (deviceType.length() == 0)) {
                EPLog.e(TAG, "setAutoConnectSSID Ilegal param");
            } else {
                SharedPreferences settings = context.getSharedPreferences(
                        "PREFS_WIFI", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putString("AUTOCONNECT_SSID" + "."
                        + deviceType, SSID);

                // commit writes the preference synchronously before the database update below.
                editor.commit();

                // DBへの保存処理
                WiFiUtils.SimpleAPInfo info = new WiFiUtils.SimpleAPInfo();
                // The same stripped SSID is recorded with deviceName in the SimpleAP info database
                // kept by WiFiUtils.
                info.ssid = SSID;
                info.printerName = deviceName;
                WiFiUtils.updateSimpleAPInfoDB(context, info);

            }
        }
    }

    /**
     * 接続済のSSIDを初期化します.
     */
    static public void clearAutoConnectSSID(Context context, String deviceType) {
        EPLog.d(TAG, "clearAutoConnectSSID :" + deviceType);
        if ((deviceType == null) || (deviceType.length() == 0)) {
            EPLog.e(TAG, "clearAutoConnectSSID Ilegal param");
        } else {
            SharedPreferences settings = context.getSharedPreferences(
                    "PREFS_WIFI", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Only the exact type key is removed, so after clearing "printer" getAutoConnectSSID
            // can still return the saved "other" SSID through the fallback.
            editor.remove("AUTOCONNECT_SSID" + "."
                    + deviceType);
            editor.commit();
        }
    }

    /**
     *  保存済みの自動接続SSIDと現在接続しているSSIDが異なる場合にtrueを返します
     *  自動接続SSIDが保存されていない場合はfalseを返します
     */
    static public boolean isNeedConnectSimpleAp(Context context,
                                                String deviceType) {
        boolean ret = false;
        // A null saved SSID ends the check with false, so "no saved SSID" and "already connected"
        // both return false.
        String accetableSSID = getAutoConnectSSID(context, deviceType);
        if (accetableSSID != null) {
            WifiManager wm = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            String currentSSID = WiFiUtils.getSSID(wm,
                    WiFiUtils.getCurNetworkId(wm));
            // The saved SSID is the receiver of equals, so a null current SSID compares unequal
            // and the result is true.
            if (!accetableSSID.equals(currentSSID)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     *  WiFiDirectの設定画面を起動します
     */
    static public void startWiFiDirctSetup(Activity activity, int requestCode) {
        checkDebuggable(activity);
        EPLog.d(TAG, "startWiFiDirctSetup()");
        // The setup screen gets no extras, and its outcome comes back to onActivityResult under
        // requestCode.
        Intent intent = new Intent(activity, ActivityWiFiDirectStart.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     *  Simple APでDisableになっているApがあるかどうかを調べる
     */
    static public boolean isExistSimpleApDisabled(Context context, String ssid
    ) {
        checkDebuggable(context);
        EPLog.d(TAG, "isExistSimpleApDisabled()");
        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // The SSID is passed on unchanged; what counts as a disabled SimpleAP entry is decided by
        // WiFiUtils.isExistSimpleApDisabled.
        return WiFiUtils.isExistSimpleApDisabled(wm, ssid);
    }

}
