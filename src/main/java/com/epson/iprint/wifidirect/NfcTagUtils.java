/*
 * Reads Epson NFC tags delivered as NDEF intents and builds a Parcelable connection record. The
 * record holds the tag's MAC address and the P2P MAC, SSID and password that MacAddrUtils derives
 * from it. The record is compared with a saved printer or scanner id to decide whether the
 * selected device must change. The foreground dispatch helpers route NFC intents to the current
 * activity by relaunching the same activity class with SINGLE_TOP, so a tag arrives through
 * onNewIntent and can then be passed to parseNECTag.
 */
package com.epson.iprint.wifidirect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

public class NfcTagUtils {

	private static final String MIME_TEXTPLAIN = "text/plain";
	private static final String ID_EPSON = "EPSON";
	private static final String ID_MACADDRESS = "MAC_ADDRESS";

	/**
	 * NFC で読み取ったプリンタと一致する場合は false を返す
	 * (P2P のアドレスで一致する場合はシンプル AP が無効なときのみ)
	 */
	public static boolean isNeedChangePrinter(Context context, String printerId, EpsonNfcConnectInfo _nfcData) {
		// Starts as true, so an id with no extractable MAC, or a match with neither tag address,
		// reports that a change is needed.
		boolean b = true;
		String macAdress = MacAddrUtils.getMacAddressFromPrinterId(printerId);
		if (macAdress != null) {
			// String equals is case-sensitive, and parseNECTag stores the tag MAC upper-cased, so
			// the id's MAC must be in the same case to match.
			if (macAdress.equals(_nfcData.macAdress)) {
				b = false;
			} else if (macAdress.equals(_nfcData.macAdressP2P)) {
				// A match on the P2P address keeps the device only when isExistSimpleApDisabled is
				// true for the SSID derived from the tag's main MAC.
				if (WiFiDirectManager.isExistSimpleApDisabled(context, MacAddrUtils.getSSIDFromMacAddress(_nfcData.macAdress))) {
					b = false;
				}
			}
		}
		return b;
	}

	/**
	 * NFC で読み取ったスキャナと一致する場合は false を返す
	 * (P2P のアドレスで一致する場合はシンプル AP が無効なときのみ)
	 */
	public static boolean isNeedChangeScanner(Context context, String scannerId, EpsonNfcConnectInfo _nfcData) {
		// Same decision as isNeedChangePrinter, with the MAC taken from the scanner id instead.
		boolean b = true;
		String macAdress = MacAddrUtils.getMacAddressFromScannerId(scannerId);
		if (macAdress != null) {
			if (macAdress.equals(_nfcData.macAdress)) {
				b = false;
			} else if (macAdress.equals(_nfcData.macAdressP2P)) {
				if (WiFiDirectManager.isExistSimpleApDisabled(context, MacAddrUtils.getSSIDFromMacAddress(_nfcData.macAdress))) {
					b = false;
				}
			}
		}
		return b;
	}

	@SuppressLint("NewApi")
	public static void enableForegroundDispatch(Activity activity, IntentFilter[] filters, String[][] techLists) {
		// Below API 14 nothing is registered; disableForegroundDispatch and parseNECTag use the
		// same guard.
		if(Build.VERSION.SDK_INT >= 14) {
			NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
			if (adapter != null) {
				Intent intent = new Intent(activity, activity.getClass()).addFlags(
							Intent.FLAG_ACTIVITY_SINGLE_TOP); // ActivityのlaunchModeの振る舞いを変更 onNewIntent()が呼ばれる
				PendingIntent nfcPendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
				adapter.enableForegroundDispatch(activity, nfcPendingIntent, filters, techLists);
			}
		}
	}

	@SuppressLint("NewApi")
	public static void disableForegroundDispatch(Activity activity) {
		if(Build.VERSION.SDK_INT >= 14) {
			NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
			if (adapter != null) {
				adapter.disableForegroundDispatch(activity);
			}
		}
	}

	@SuppressLint("NewApi")
	public static EpsonNfcConnectInfo parseNECTag(Intent intent) {
		EpsonNfcConnectInfo ret = null;
		if(Build.VERSION.SDK_INT >= 14) {
			Parcelable[] raws = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (raws != null) {
			    // Only the first NDEF message is examined, and any later messages are ignored.
			    NdefMessage msg = (NdefMessage) raws[0];
				// The EPSON record acts only as a marker: only its presence by id is checked, and
				// its payload is never read.
				NdefRecord record = findNdefMessage(ID_EPSON.getBytes(), msg);
				if (record != null) {
					NdefRecord macRecord = findNdefMessage(ID_MACADDRESS.getBytes(), msg);
					// The MAC record must be a MIME record of type text/plain; any other form
					// leaves ret null.
					if (macRecord != null && NdefRecord.TNF_MIME_MEDIA == macRecord.getTnf() &&
							Arrays.equals(MIME_TEXTPLAIN.getBytes(), macRecord.getType())) {
						// The payload bytes are decoded with the platform default charset.
						String macAdddress = new String(macRecord.getPayload());

						ret = new EpsonNfcConnectInfo();
						// Locale.US keeps the upper-casing independent of the device locale, while
						// the derived fields are built from the raw string.
						ret.macAdress = macAdddress.toUpperCase(Locale.US);
						ret.macAdressP2P = MacAddrUtils.getMacAddressP2P(macAdddress);
						ret.ssid = MacAddrUtils.getSSIDFromMacAddress(macAdddress);
						ret.password = MacAddrUtils.getPassFormMacAddress(macAdddress);
					}
				}
				}
		}
		// Null below API 14, with no NDEF extra, without the EPSON or MAC_ADDRESS record, or when
		// the MAC record has the wrong type.
		return ret;
	}

	@SuppressLint("NewApi")
	public static NdefRecord findNdefMessage(byte[] id, NdefMessage msg) {
		// Returns the first record whose id bytes equal id, so for duplicate ids the earliest one
		// wins, and null if none match.
		for(NdefRecord record : msg.getRecords()){
			byte[] recordId = record.getId();
			if (Arrays.equals(id, recordId)) {
				return record;
            }
        }
		return null;
	}

	/**
	 * Parcelable, so it can be carried in Intent extras and Bundles.
	 */
	public static class EpsonNfcConnectInfo implements Parcelable {
		public String macAdress;
		public String macAdressP2P;
		public String ssid;
		public String password;

		//シリアライズ
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order must match the read order in the Parcel constructor, or the fields
			// swap on restore.
			dest.writeString(this.macAdress);
			dest.writeString(this.macAdressP2P);
			dest.writeString(this.ssid);
			dest.writeString(this.password);
		}

		//デシリアライズ
		public static final Parcelable.Creator<EpsonNfcConnectInfo> CREATOR = new Parcelable.Creator<EpsonNfcConnectInfo>() {
		public EpsonNfcConnectInfo createFromParcel(Parcel source) {
		    return new EpsonNfcConnectInfo(source);
		}

		public EpsonNfcConnectInfo[] newArray(int size) {
		    return new EpsonNfcConnectInfo[size];
		}
		};

		private EpsonNfcConnectInfo(Parcel source) {
		    macAdress = source.readString();
		    macAdressP2P = source.readString();
		    ssid = source.readString();
		    password = source.readString();
		}

		public EpsonNfcConnectInfo() {
		}

		@Override
		public int describeContents() {
			return 0;
		}
	}
}
