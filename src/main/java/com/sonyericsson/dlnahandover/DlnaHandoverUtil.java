/*
 * Static helpers for the handover adapter. They parse an SSDP search reply into a device UDN, read
 * a MAC address from one of several fixed files, and save or fetch MAC addresses per Wi-Fi type in
 * a private SharedPreferences file. getUdnFromSsdpResponse relies on decodeHttpResponse to turn
 * the raw reply into header properties with lower-cased keys. saveMacAddress and getMacAddress
 * share the same preferences file and keys, so a value saved with a given type is read back only
 * with that same type.
 */
package com.sonyericsson.dlnahandover;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;

import com.sonyericsson.dlnahandover.wificoncurrent.WifiConcurrentStateMonitor;
import com.sonyericsson.nfc.handover.HandoverManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Properties;

public final class DlnaHandoverUtil {
    public static final boolean DEBUG = true;
    public static final String TAG = "SemcDlnaHandoverAdapter";
    public static final String ACTION_STATE_CHANGED =
            "com.sonyericsson.dlna.server.intent.action.STATE_CHANGED";
    public static final String ACTION_START_NFC_PUSH =
            "com.sonyericsson.dlna.intent.action.ACTION_START_NFC_PUSH";
    public static final String ACTION_START_DLNA_HANDVOER_PROXY =
            "com.velnenor.dlna.intent.action.DLNA_NFC_HANDOVER_PROXY";
    public static final String EXTRA_STATE = "STATE";
    /**
     * Holds the canonical name of HandoverManager; HandoverManagerWrapper treats this exact name,
     * or null, as the choice of the real manager rather than a mock.
     */
    public static final String EXTRA_HANDOVERMANGER_CLASSNAME = HandoverManager.class.getCanonicalName();
    public static final String DLNA_AUX_TYPE = "application/x-sma.*";
    private static final String NFC_MEDIA_TYPE_X_SMA = "application/x-sma.*";
    /**
     * Number of bytes getMacAddressFromFile reads; a file that gives fewer bytes yields no
     * address.
     */
    private static final int ADDRESS_LENGTH = 17;
    public static final int SERVER_STATE_RUNNING = 10;
    public static final int SERVER_STATE_TURNING_ON = 5;

    private static final String PREF_DLNA_HANDOVER = "PREF_DLNA_HANDOVER";
    private static final String PREF_KEY_MAC_ADDRESS_WIFI_AP = "PREF_MAC_WIFI_AP";
    private static final String PREF_KEY_MAC_ADDRESS_WIFI_DIRECT = "PREF_MAC_WIFI_DIRECT";

    // candidate files holding the Wi-Fi MAC address, checked in this order
    private static String WIFIADDR_FILE = "/data/etc/wifi/fw";
    private static String WIFIADDR_FILE1 = "/data/etc/wlan_macaddr0";
    private static String WIFIADDR_FILE2 = "/data/etc/wlan_macaddr";

    /**
     * Convenience method to transfer collections to ArrayLists.
     *
     * @param collection The collection to convert.
     * @return The resulting ArrayList, or an empty ArrayList if the collection was null.
     */
    public static final <T> ArrayList<T> collections2ArrayList(Collection<T> collection) {
        // Null input yields an empty list rather than null, so callers can iterate without
        // checking.
        if (collection == null) {
            return new ArrayList<T>(0);
        } else {
            ArrayList<T> list = new ArrayList<T>(collection.size());
            for (T t : collection) {
                list.add(t);
            }
            return list;
        }
    }

    /**
     * Get uuid from search response.
     * @param sresp search response
     * @return uuid
     */
    public static final String getUdnFromSsdpResponse(String sresp) {
        // An empty string, not null, is returned on every failure, so callers should test for
        // emptiness.
        String udn = "";

        Properties headers = decodeHttpResponse(sresp);
        String status = headers.getProperty("status");
        // Status is the second token of the status line; a missing or malformed status line leaves
        // it null, which also fails this check.
        if (!"200".equals(status)) {
            Log.e(TAG, "BAD RESPONSE: http status code error, code:" + status);
            return udn;
        }

        String usn = headers.getProperty("usn");
        if (usn != null && usn.indexOf("uuid:") >= 0) {
            // Example: a USN of "uuid:1234::upnp:rootdevice" gives begin 0 and end 9, so the
            // result is "uuid:1234", keeping the uuid: prefix; without "::" the rest of the USN is
            // taken.
            int begin = usn.indexOf("uuid:");
            int end = usn.indexOf("::");
            if (end < 0) {
                end = usn.length();
            }
            udn = usn.substring(begin, end);
        } else {
            Log.e(TAG, "BAD RESPONSE: usn error, empty usn.");
            return udn;
        }
        return udn;
    }

    private static Properties decodeHttpResponse(String resp) {
        // Null or blank input yields an empty Properties, so getProperty returns null for every
        // key.
        if (resp == null || resp.trim().length() == 0) {
            return new Properties();
        }

        Properties prop = new Properties();
        // Lines are split on CRLF only, so a reply that uses bare LF is treated as a single line.
        String[] lines = resp.split("\r\n");

        String[] topLines = lines[0].split(" ");
        // The status line is split on single spaces and must give at least three tokens, such as
        // "HTTP/1.1", "200" and "OK".
        if (topLines.length < 3) {
            Log.e(TAG, "BAD RESPONSE: bad status line. Usage: HTTP/1.1 200 OK");
            return prop;
        }

        prop.put("version", topLines[0]);
        prop.put("status", topLines[1]);

        // Every line with a colon becomes an entry, split at its first colon so values such as
        // uuid:... stay whole. Keys are lower-cased with Locale.US so a lookup of "usn" matches
        // any header casing. A repeated header keeps its last value.
        for (String line : lines) {
            int pos = line.indexOf(':');
            if (pos >= 0) {
                String key = line.substring(0, pos).trim();
                key = key.toLowerCase(Locale.US);
                String val = line.substring(pos + 1).trim();
                prop.put(key, val);
            }
        }

        return prop;
    }

    public static String getMacAddressFromFile() {
        String macAddr = null;
        // Paths are tried in order and the first existing one is used; if none exists the method
        // returns null.
        File macAddrFile = new File(WIFIADDR_FILE);
        if (!macAddrFile.exists()) {
            macAddrFile = new File(WIFIADDR_FILE1);
            if (!macAddrFile.exists()) {
                macAddrFile = new File(WIFIADDR_FILE2);
            }
        }
        if (macAddrFile.exists()) {
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(macAddrFile);
                byte[] bytes = new byte[ADDRESS_LENGTH];
                // A single read is made; only a result of exactly ADDRESS_LENGTH bytes is decoded
                // as US-ASCII, otherwise null is returned.
                int read = fin.read(bytes);
                if (read == ADDRESS_LENGTH) {
                    macAddr = new String(bytes, Charset.forName("US-ASCII"));
                }

            } catch (FileNotFoundException e) {
                if (DlnaHandoverUtil.DEBUG) {
                    Log.e(TAG, "Cannot find file!");
                }
            } catch (IOException e) {
                if (DlnaHandoverUtil.DEBUG) {
                    Log.e(TAG, "Cannot read from file!");
                }
            } finally {
                // The stream is closed on every path, and a failure to close is only logged.
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        if (DlnaHandoverUtil.DEBUG) {
                            Log.e(TAG, "Cannot close input stream!");
                        }
                    }
                }
            }
        }
        return macAddr;
    }

    public static void saveMacAddress(ContextWrapper context, int type, String newMacaddr) {
        // A null context or address makes the call a no-op.
        if (context == null || newMacaddr == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREF_DLNA_HANDOVER,
                ContextWrapper.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
            // Type 1 writes the AP key and type 2 the Wi-Fi Direct key; any other type applies an
            // empty edit.
            switch(type) {
                case WifiConcurrentStateMonitor.WIFI_MODE_AP:
                    editor.putString(PREF_KEY_MAC_ADDRESS_WIFI_AP, newMacaddr);
                    break;
                case WifiConcurrentStateMonitor.WIFI_MODE_DIRECT:
                    editor.putString(PREF_KEY_MAC_ADDRESS_WIFI_DIRECT, newMacaddr);
                    break;
            }
            // apply writes to disk asynchronously, but the in-memory preferences are updated at
            // once, so a following getMacAddress already sees the value.
            editor.apply();
        }
    }

    public static String getMacAddress(ContextWrapper context, int type) {
        String macAddr = null;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(PREF_DLNA_HANDOVER,
                    ContextWrapper.MODE_PRIVATE);
            // Returns null for a null context, for a type other than 1 or 2, or for a type never
            // saved.
            switch(type) {
                case WifiConcurrentStateMonitor.WIFI_MODE_AP:
                    macAddr = sp.getString(PREF_KEY_MAC_ADDRESS_WIFI_AP, null);
                    break;
                case WifiConcurrentStateMonitor.WIFI_MODE_DIRECT:
                    macAddr = sp.getString(PREF_KEY_MAC_ADDRESS_WIFI_DIRECT, null);
                    break;
            }
        }
        return macAddr;
    }
}
