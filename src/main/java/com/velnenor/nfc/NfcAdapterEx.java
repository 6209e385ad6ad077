/*
 * Builds NFC NDEF messages that carry a Wi-Fi Direct attribute record and, optionally, a media
 * content-list record. NfcWifiDirectNdefComposer gathers type/value pairs in insertion order,
 * beginning with a version pair added by its constructor. toNdefMessage encodes each pair through
 * the inherited createTlv and numToBytes into a TLV with 2-byte big-endian type and length fields.
 * It joins the TLVs as the payload of an external-type record and adds the MIME record from
 * appendContentListRecord if one was set. The createContentListPayload overloads build that MIME
 * record's newline-separated text, and the constants class supplies the type codes and record type
 * strings.
 */
package com.velnenor.nfc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class NfcAdapterEx {
    private static final String TAG = "NfcAdapterEx";
    private static final String NFC_PATH = "/system/app/Nfc.apk";
    private static final String NFC_EX_IF_CLASS = "com.velnenor.nfc.INfcAdapterEx";

    /**
     * Encodes type-length-value entries; the caller picks how many bytes the type and length
     * fields take.
     */
    private static class NfcTlvHandler {
        private static final String TAG = "NfcTlvHandler";

        /**
         * Lays out [type][length][value], with type in typeLen bytes and value.length in lenLen
         * bytes, both big-endian; only the low bytes are kept, so type 0x12345 with typeLen 2 is
         * written as 23 45. Example: type 0x104A, value {0x10}, widths 2 and 2 give 10 4A 00 01
         * 10. Instead of throwing, it logs and returns null for a null value or when numToBytes
         * rejects its arguments.
         */
        protected byte[] createTlv(int type, byte[] value, int typeLen,int lenLen) {
            byte[] tlv = null;
            if (value == null) {
                Log.e(TAG, "parse TLV: value is null");
            } else {
                int offset = 0;
                int totalLen = lenLen + typeLen;
                try {
                    tlv = new byte[totalLen +value.length];
                    numToBytes(type,typeLen,ByteOrder.BIG_ENDIAN,tlv, offset);
                    offset += typeLen;
                    numToBytes(value.length,lenLen,ByteOrder.BIG_ENDIAN,tlv, offset);
                    offset += lenLen;
                    System.arraycopy(value,0,tlv,offset,value.length);
                } catch (NullPointerException e) {
                    Log.e(TAG, "create TLV: " + e.toString());
                    tlv = null;
                } catch (IllegalArgumentException e) {
                    tlv = null;
                    Log.e(TAG, "create TLV: " + e.toString());

                }
            }
            return tlv;
        }

        /**
         * Writes the low numLen bytes of num, least significant first, stepping backward from the
         * last slot for big endian or forward from dstOffset for little endian, so both orders
         * fill dst[dstOffset..dstOffset+numLen-1]. Example: num 0x0102, numLen 2, big endian,
         * dstOffset 4 starts at index 5, writing 0x02 there and then 0x01 at index 4.
         */
        protected void numToBytes(int num, int numLen, ByteOrder byteOrder,byte[] dst, int dstOffset) {
            int loopStart;
            int loopIncr;
            // Big endian writes from the last byte backwards, little endian from the first forwards
            if (byteOrder == ByteOrder.BIG_ENDIAN) {
                loopStart = numLen - 1;
                loopIncr = -1;
            } else {
                loopStart = 0;
                loopIncr = 1;
            }
            loopStart += dstOffset;

            if ((dst == null) || (byteOrder == null)) {
                throw new NullPointerException();
            }
            // The range is checked before the loop, so a rejected call leaves dst untouched.
            if (dst.length < dstOffset + numLen) {
                throw new IllegalArgumentException("invalid dest length");
            }
            int tmp = num;
            for (int i = 0,loopIndex = loopStart ; i < numLen; i++) {
                dst[loopIndex] = (byte) (tmp &0xff) ;
                // A signed shift, so a negative num fills its upper bytes with 0xFF.
                tmp >>= 8;
                loopIndex += loopIncr;
            }

        }
    }

    /**
     * Composes the attribute record from added TLVs and an optional content-list record; its
     * methods that change or read shared state are synchronized on the instance.
     */
    public static final class NfcWifiDirectNdefComposer extends NfcTlvHandler {
        private static final String TAG = "NfcWifiDirectNdefComposer";

        /**
         * Sizes in bytes of the TLV type and length fields
         */
        private static final int ATTR_TLV_LEN_T = 2;
        private static final int ATTR_TLV_LEN_L = 2;

        /**
         * Type and one-byte value of the attribute every composer starts with.
         */
        private static final int ATTR_TYPE_VERSION = 0x104A;

        private static final int ATTR_VAL_VERSION = 0x10;
        /**
         * A pin, when given, must be exactly this many ASCII digits, as checked by the regex in
         * both payload builders.
         */
        private static final int PIN_LEN = 6;
        private static final int MAC_LENGTH = 6;

        private static final String LINE_BREAK = "\n";
        private static final String DELIMITER = ",";
        private static final String DELIMITER_MAC = ":";
        private static final String FORMAT_NUM_CONTENT_LIST = "1";
        private static final String FORMAT_NUM_FOLDER = "2";
        /**
         * Insertion order sets the TLV order in the payload, so the version TLV is always first;
         * keys are unique because appendTlv rejects a repeated type.
         */
        private LinkedHashMap<Integer, byte[]> mTlvList = new LinkedHashMap<Integer, byte[]>();
        /**
         * Null until appendContentListRecord; each call replaces it, so only the last content
         * record is sent.
         */
        private NdefRecord mContentsList = null;

        public NfcWifiDirectNdefComposer() {
            super();
            try {
                // The map is new and empty here, so a duplicate cannot occur and the IOException
                // is only logged.
                appendTlv(ATTR_TYPE_VERSION, new byte[] { ATTR_VAL_VERSION });
            } catch (IOException e) {
                Log.e(TAG ,"IOException occurrs!");
            }
        }

        /**
         * Type must fit the 2-byte type field (0..0xffff); a second value for an existing type
         * throws IOException rather than replacing the first. Values are held by reference and
         * encoded only in toNdefMessage.
         */
        public synchronized void appendTlv(int type, byte[] value) throws IOException {
            if (value == null) {
                throw new NullPointerException("value is null");
            }
            if (type < 0 || 0xffff < type) {
                throw new IllegalArgumentException("invalid type " + type);
            }

            if (mTlvList.containsKey(type)) {
                throw new IOException("already exists");
            }
            mTlvList.put(type, value);
        }

        /**
         * Builds four lines: the MAC as colon-separated uppercase hex, format "1",
         * udn,index,seek[,pin], and the comma-joined object ids. Example: MAC 00 1A 2B 3C 4D 5E,
         * udn "u", index 2, seek 0, no pin, ids {"a","b"} give "00:1A:2B:3C:4D:5E\n1\nu,2,0\na,b".
         * An empty id array leaves the last line empty; seek is not checked.
         */
        public byte[] createContentListPayload(byte[] mac, String dmrUdn, int selectedIndex,
                                               int seek, String pin, String[] objectIds) {
            Log.d("SemcDlnaHandoverAdapter", "createContentListPayload/in selctedIndex:" + selectedIndex);
            StringBuilder createStr = new StringBuilder();

            if (mac == null) {
                throw new NullPointerException("mac is null");
            }

            if (dmrUdn == null) {
                throw new NullPointerException("udn is null");
            }

            if (selectedIndex < 0) {
                throw new IllegalArgumentException("invalid selectedIndex");
            }

            if (mac.length != MAC_LENGTH) {
                throw new IllegalArgumentException("invalid mac length");
            }

            if (pin != null && !pin.matches("^[0-9]{" + PIN_LEN + "}$")) {
                throw new IllegalArgumentException("invalid pin");
            }

            if (objectIds == null) {
                throw new NullPointerException("objectIds is null");
            }

            int i = 0;
            StringBuilder macBuilder = new StringBuilder();
            for (i = 0; i < mac.length; i++) {
                // %X on a Byte formats it as unsigned, so (byte)0xAB becomes "AB" and never
                // "FFFFFFAB".
                macBuilder.append(String.format("%02X", mac[i]));
                macBuilder.append(i < mac.length - 1? DELIMITER_MAC: "");
            }

            createStr.append(macBuilder.toString() + LINE_BREAK);
            createStr.append(FORMAT_NUM_CONTENT_LIST + LINE_BREAK);
            createStr.append(dmrUdn);
            createStr.append(DELIMITER + selectedIndex);
            createStr.append(DELIMITER + seek);
            if (pin != null) {
                createStr.append(DELIMITER + pin); //optional
            }
            createStr.append(LINE_BREAK);
            for (i = 0; i < objectIds.length; i++) {
                createStr.append(objectIds[i]);
                createStr.append(i < objectIds.length - 1? DELIMITER: "");
            }

            // Encoded with the platform default charset.
            return createStr.toString().getBytes();
        }

        /**
         * Same layout as the index variant but with format "2": the third line names the selected
         * object id, and the last line is the single folderId instead of a list.
         */
        public byte[] createContentListPayload(byte[] mac, String dmrUdn, String selectedObjectId,
                                               int seek, String pin, String folderId) {
            Log.d("SemcDlnaHandoverAdapter", "createContentListPayload/in selectedObjectId:" + selectedObjectId + " folderId: " + folderId);
            StringBuilder createStr = new StringBuilder();

            if (mac == null) {
                throw new NullPointerException("mac is null");
            }

            if (dmrUdn == null) {
                throw new NullPointerException("udn is null");
            }

            if (selectedObjectId == null) {
                throw new NullPointerException("selectedObjectId is null");
            }

            if (mac.length != MAC_LENGTH) {
                throw new IllegalArgumentException("invalid mac length");
            }

            if (pin != null && !pin.matches("^[0-9]{" + PIN_LEN + "}$")) {
                throw new IllegalArgumentException("invalid pin");
            }

            if (folderId == null) {
                throw new NullPointerException("folderId is null");
            }

            StringBuilder macBuilder = new StringBuilder();
            for (int i = 0; i< mac.length; i++) {
                macBuilder.append(String.format("%02X", mac[i]));
                macBuilder.append(i <  mac.length - 1? DELIMITER_MAC: "");
            }

            createStr.append(macBuilder.toString() + LINE_BREAK);
            createStr.append(FORMAT_NUM_FOLDER + LINE_BREAK);
            createStr.append(dmrUdn);
            createStr.append(DELIMITER + selectedObjectId);
            createStr.append(DELIMITER + seek);
            if (pin != null) {
                createStr.append(DELIMITER + pin); //optional
            }
            createStr.append(LINE_BREAK);
            createStr.append(folderId);

            return createStr.toString().getBytes();
        }


        /**
         * Only the three x-sma MIME types are accepted; the record gets an empty id and is kept
         * for toNdefMessage.
         */
        public synchronized void appendContentListRecord(String mimeType, byte[] payload) {
            if (mimeType == null || payload == null) {
                throw new NullPointerException("type or payload is null");
            }
            if (!mimeType.equals(NfcWifiDirectNdefSonyExtensions.NDEF_TYPE_SMA_MUSIC) &&
                !mimeType.equals(NfcWifiDirectNdefSonyExtensions.NDEF_TYPE_SMA_ALBUM) &&
                !mimeType.equals(NfcWifiDirectNdefSonyExtensions.NDEF_TYPE_SMA_MOVIE)) {
                throw new IllegalArgumentException("invalid type " + mimeType);
            }


            mContentsList = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                    mimeType.getBytes(), new byte[0], payload);
        }

        /**
         * Encodes every stored TLV in insertion order into one buffer, wraps it in an
         * external-type record, and returns a message of that record alone or followed by the
         * content record. A composer with only the version TLV gets payload 10 4A 00 01 10. Any
         * TLV that fails to encode aborts with IOException.
         */
        public synchronized NdefMessage toNdefMessage() throws IOException {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            Iterator<Integer> iterator = mTlvList.keySet().iterator();

            while (iterator.hasNext()) {
                Integer key = iterator.next();
                byte[] value = mTlvList.get(key);
                if (value == null) {
                    continue;
                }
                byte[] tlv = createTlv(key,value,ATTR_TLV_LEN_T,ATTR_TLV_LEN_L);
                if (tlv == null) {
                    Log.e(TAG, "failed to create record from TLV at " +
                            String.format("type: 0x%X", key));
                    throw new IOException(
                            String.format("failed at type=0x%X", key));
                }
                s.write(tlv, 0, tlv.length);
            }
            NdefMessage ndefMessage;
            try {
                NdefRecord attributeRecord = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE,
                        NfcWifiDirectNdefSonyExtensions.NDEF_TYPE_WIFI_DIRECT.getBytes(),
                        new byte[0], s.toByteArray());
                if (mContentsList == null) {
                    // Constructing from bytes parses the encoded record, which can throw
                    // FormatException; this and the two-record constructor are both covered by the
                    // catch, which turns the exception into an IOException.
                    ndefMessage = new NdefMessage(attributeRecord.toByteArray());
                } else {
                    ndefMessage = new NdefMessage(
                        new NdefRecord[] { attributeRecord, mContentsList });
                }
            } catch (FormatException e) {
                Log.e(TAG, "failed to create WFD rec: " + e.toString());
                throw new IOException(e.toString());
            }

            return ndefMessage;
        }
    }

    /**
     * Attribute type codes, sub-element IDs, capability values and vendor IDs for use as TLV types
     * and values, plus the record type strings used by the composer.
     */
    public static class NfcWifiDirectNdefSonyExtensions {
        /**
         * WFD attributes
         */
        public static final int ATTR_TYPE_STATUS                        = 0x00;
        public static final int ATTR_TYPE_MINOR_REASON_CODE             = 0x01;
        public static final int ATTR_TYPE_P2P_CAPABILITY                = 0x02;
        public static final int ATTR_TYPE_P2P_DEVICE_ADDRESS            = 0x03;
        public static final int ATTR_TYPE_GROUP_OWNER_INTENT            = 0x04;
        public static final int ATTR_TYPE_CONFIGURATION_TIMEOUT         = 0x05;
        public static final int ATTR_TYPE_LISTEN_CHANNEL                = 0x06;
        public static final int ATTR_TYPE_P2P_GROUP_BSSID               = 0x07;
        public static final int ATTR_TYPE_EXTENDED_LISTEN_TIMING        = 0x08;
        public static final int ATTR_TYPE_INTENDED_P2P_INTERFACE_ADDRESS= 0x09;
        public static final int ATTR_TYPE_P2P_MANAGEABILITY             = 0x0A;
        public static final int ATTR_TYPE_CHANNEL_LIST                  = 0x0B;
        public static final int ATTR_TYPE_NOTICE_OF_ABSENCE             = 0x0C;
        public static final int ATTR_TYPE_P2P_DEVICE_INFO               = 0x0D;
        public static final int ATTR_TYPE_P2P_GROUP_INFO                = 0x0E;
        public static final int ATTR_TYPE_P2P_GROUP_ID                  = 0x0F;
        public static final int ATTR_TYPE_P2P_INTERFACE                 = 0x10;
        public static final int ATTR_TYPE_OPERATING_CHANNEL             = 0x11;
        public static final int ATTR_TYPE_INVITATION_FLAGS              = 0x12;
        public static final int ATTR_TYPE_VENDOR_SPECIFIC_ATTRIBUTE     = 0xDD;


        public static final int SUB_ELEM_ID_VERSION                     = 0x00;
        public static final int SUB_ELEM_ID_TV_CAPABILITY_LIST          = 0x01;

        public static final int CAPABILITY_NONE                         = 0x00;
        public static final int CAPABILITY_WIFI_DISPLAY                 = 0x01;
        public static final int CAPABILITY_DLNA                         = 0x02;
        public static final int CAPABILITY_MEDIA_REMOTE                 = 0x03;

        public static final int CAPABILITY_KEEP                         = 0xFE;

        /**
         * Vendor IDs
         */
        public static final int VENDOR_ID_NAS                           = 0xFF0002;
        public static final int VENDOR_ID_WIRELESS_SPEAKER              = 0xFF0003;
        public static final int VENDOR_ID_TABLET                        = 0xFF0004;
        public static final int VENDOR_ID_PC                            = 0xFF0005;
        public static final int VENDOR_ID_MOBILE_PHONE                  = 0xFF0006;
        public static final int VENDOR_ID_PRTABLE_AUDIO_PLAYER          = 0xFF0007;
        public static final int VENDOR_ID_DIGITAL_CAMERA                = 0xFF0008;
        public static final int VENDOR_ID_VIDEO_RECORDER                = 0xFF0009;
        public static final int VENDOR_ID_VEHICLE                       = 0xFF000A;
        public static final int VENDOR_ID_TV                            = 0xFF0001;

        /**
         * These three are the only MIME types appendContentListRecord accepts.
         */
        public static final String NDEF_TYPE_SMA_ALBUM                  = "application/x-sma.album";
        public static final String NDEF_TYPE_SMA_MUSIC                  = "application/x-sma.music";
        public static final String NDEF_TYPE_SMA_MOVIE                  = "application/x-sma.movie";
        public static final String NDEF_TYPE_WRITABLE                   = "sony.com:wt";
        /**
         * External record type given to the attribute record in toNdefMessage.
         */
        public static final String NDEF_TYPE_WIFI_DIRECT                = "sony.com:wfp2p";
    }
}
