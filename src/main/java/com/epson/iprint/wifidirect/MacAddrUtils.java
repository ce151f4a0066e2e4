/*
 * Extracts printer MAC addresses from device IDs and derives the Wi-Fi Direct values from one.
 * Every derived value goes through normalize first. Callers may pass input that is separated by
 * colons or dashes, lower-case or padded with spaces; anything that is not 12 hex digits gives
 * null.
 */
package com.epson.iprint.wifidirect;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MAC addresses of a printer (12 upper-case hex digits, no separators, as the NFC tag carries
 * them) and what follows from one: its Wi-Fi Direct (P2P) address, Simple AP SSID and password.
 */
public class MacAddrUtils {

    /**
     * The pattern is not anchored, so it finds 12 hex digits anywhere in an ID.
     */
    private static final Pattern MAC_IN_ID = Pattern.compile("[0-9A-Fa-f]{12}");

    /** The MAC address in a printer ID (its last run of 12 hex digits), null if it has none. */
    public static String getMacAddressFromPrinterId(String printerId) {
        return findMacAddress(printerId);
    }

    /** The MAC address in a scanner ID, the same way as for a printer; null if it has none. */
    public static String getMacAddressFromScannerId(String scannerId) {
        return findMacAddress(scannerId);
    }

    /** The Wi-Fi Direct device address: the MAC with the locally administered bit set. */
    public static String getMacAddressP2P(String mac) {
        mac = normalize(mac);
        if (mac == null) {
            return null;
        }
        // Sets bit 1 of the first octet: 001122334455 gives 0x00|0x02, so the result is
        // 021122334455. An address with the bit already set comes back unchanged.
        int first = Integer.parseInt(mac.substring(0, 2), 16) | 0x02;
        return String.format(Locale.US, "%02X", first) + mac.substring(2);
    }

    /** SSID of the printer's Simple AP: "DIRECT-" and the last six digits of the MAC. */
    public static String getSSIDFromMacAddress(String mac) {
        mac = normalize(mac);
        if (mac == null) {
            return null;
        }
        // Takes the last three octets, so 00:11:22:33:44:55 becomes DIRECT-334455.
        return WiFiUtils.SIMPLEAP_PREFIX + mac.substring(6);
    }

    /** Password of the printer's Simple AP as delivered: its MAC address. */
    public static String getPassFormMacAddress(String mac) {
        return normalize(mac);
    }

    private static String findMacAddress(String id) {
        if (id == null) {
            return null;
        }
        String found = null;
        Matcher m = MAC_IN_ID.matcher(id);
        int from = 0;
        // Each search restarts one character after the last match, so matches overlap and the last
        // one is the final 12 digits of the last hex run. In 12AABBCCDDEEFF the matches start at
        // 0, 1 and 2, and AABBCCDDEEFF is kept.
        while (from < id.length() && m.find(from)) {
            found = m.group();
            from = m.start() + 1;
        }
        return (found == null) ? null : found.toUpperCase(Locale.US);
    }

    /** 12 upper-case hex digits without separators, or null if mac is not a MAC address. */
    private static String normalize(String mac) {
        if (mac == null) {
            return null;
        }
        String digits = mac.trim().replace(":", "").replace("-", "").toUpperCase(Locale.US);
        // The whole string must match once separators are removed; 00-11-22-33-44-5 leaves 11
        // digits and yields null.
        return digits.matches("[0-9A-F]{12}") ? digits : null;
    }
}
