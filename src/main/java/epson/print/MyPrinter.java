/*
 * Carries the current printer between screens and storage: getCurPrinter builds one from the
 * preferences, and setCurPrinter writes every field back, including the mail address and language
 * keys. getUserDefName and getRemotePrinterAccessKey look up the matching EPPrinterManager entry,
 * by mail address for remote printers and by printer ID for IP printers. As a Parcelable it is
 * written and read in a fixed field order.
 */
package epson.print;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The chosen printer. The current one is kept in the "PrintSetting" preferences under the keys
 * SharedActivity writes (PRINTER_NAME, PRINTER_ID, PRINTER_IP, PRINTER_SERIAL, PRINTER_LOCATION).
 * Location: 1 local, 2 remote, 3 IP printer.
 */
public class MyPrinter implements Parcelable {
    private static final String PREFS_NAME = CommonDefine.PREFS_INFO_PRINT;
    private static final String PRINTER_NAME = "PRINTER_NAME";
    private static final String PRINTER_ID = "PRINTER_ID";
    private static final String PRINTER_IP = "PRINTER_IP";
    private static final String PRINTER_SERIAL = "PRINTER_SERIAL";
    private static final String PRINTER_LOCATION = "PRINTER_LOCATION";
    private static final String PRINTER_EMAIL_ADDRESS = "PRINTER_EMAIL_ADDRESS";
    private static final String PRINTER_LANG = "PRINTER_LANG";

    private String name;
    private String ip;
    private String printerId;
    private String serialNo;
    private String emailAddress;
    private int location;
    private int lang;

    /**
     * lang is not a constructor argument; it stays 0 until setLang is called.
     */
    public MyPrinter(String name, String ip, String printerId, String serialNo, String emailAddress,
            int location) {
        this.name = name;
        this.ip = ip;
        this.printerId = printerId;
        this.serialNo = serialNo;
        this.emailAddress = emailAddress;
        this.location = location;
    }

    /**
     * The saved printer; its fields are null and 0 when none is saved.
     */
    public static MyPrinter getCurPrinter(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The null and 0 defaults give an all-empty printer when nothing is stored; its location 0
        // matches none of the values 1 to 3.
        MyPrinter printer = new MyPrinter(prefs.getString(PRINTER_NAME, null),
                prefs.getString(PRINTER_IP, null), prefs.getString(PRINTER_ID, null),
                prefs.getString(PRINTER_SERIAL, null), prefs.getString(PRINTER_EMAIL_ADDRESS, null),
                prefs.getInt(PRINTER_LOCATION, 0));
        printer.setLang(prefs.getInt(PRINTER_LANG, 0));
        return printer;
    }

    public static boolean isRemotePrinter(Context context) {
        // Reads the preferences on every call; only location 2 counts, so with no saved printer
        // the answer is false.
        return getCurPrinter(context).getLocation() == 2;
    }

    /**
     * Makes this the saved printer.
     */
    public void setCurPrinter(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // A null field is passed to putString as null, which the editor treats as removing the
        // key, so it loads back as null.
        editor.putString(PRINTER_NAME, name);
        editor.putString(PRINTER_IP, ip);
        editor.putString(PRINTER_ID, printerId);
        editor.putString(PRINTER_SERIAL, serialNo);
        editor.putString(PRINTER_EMAIL_ADDRESS, emailAddress);
        editor.putInt(PRINTER_LOCATION, location);
        editor.putInt(PRINTER_LANG, lang);
        // commit writes before it returns, so a getCurPrinter that follows sees the new values.
        editor.commit();
    }

    public String getName() {
        return name;
    }

    /**
     * The name the user gave a remote or IP printer, else the printer's own name.
     */
    public String getUserDefName(Context context) {
        EPPrinterInfo info = null;
        EPPrinterManager manager = new EPPrinterManager(context);
        // Local printers (1) and unknown locations have no stored entry, so they fall through to
        // name.
        switch (location) {
        case 2:
            info = manager.loadRemotePrinterInfo(emailAddress);
            break;
        case 3:
            info = manager.loadIpPrinterInfo(printerId);
            break;
        default:
            break;
        }
        // An empty user-defined name counts as unset; the result is null when both names are
        // missing.
        if (info != null && info.userDefName != null && info.userDefName.length() > 0) {
            return info.userDefName;
        }
        return name;
    }

    public String getPrinterId() {
        return printerId;
    }

    public String getIp() {
        return ip;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public int getLocation() {
        return location;
    }

    public int getLang() {
        return lang;
    }

    public void setLang(int lang) {
        this.lang = lang;
    }

    /**
     * The access key stored with the remote printer of this mail address, or null.
     */
    public String getRemotePrinterAccessKey(Context context) {
        // Looks up by mail address whatever the location; load returns null for a null key, so a
        // printer without an address gets null.
        EPPrinterInfo info = new EPPrinterManager(context).loadRemotePrinterInfo(emailAddress);
        return info != null ? info.printerAccessKey : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match createFromParcel: five strings, then location, then lang;
        // changing one side alone shifts every field after it.
        dest.writeString(name);
        dest.writeString(ip);
        dest.writeString(printerId);
        dest.writeString(serialNo);
        dest.writeString(emailAddress);
        dest.writeInt(location);
        dest.writeInt(lang);
    }

    public static final Parcelable.Creator<MyPrinter> CREATOR = new Parcelable.Creator<MyPrinter>() {
        @Override
        public MyPrinter createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order; lang is
            // read last, after the constructor has run.
            MyPrinter printer = new MyPrinter(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readInt());
            printer.setLang(in.readInt());
            return printer;
        }

        @Override
        public MyPrinter[] newArray(int size) {
            return new MyPrinter[size];
        }
    };
}
