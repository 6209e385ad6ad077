/*
 * Checks NfcAdapterEx's Wi-Fi Direct NDEF composer: the external-type record whose payload is a
 * run of TLVs, the optional content-list MIME record, and the text payload built for that record.
 * JUnit makes a new instance per test method, so each test gets a fresh composer.
 */
package com.velnenor.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.velnenor.nfc.NfcAdapterEx.NfcWifiDirectNdefComposer;
import com.velnenor.nfc.NfcAdapterEx.NfcWifiDirectNdefSonyExtensions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class NfcAdapterExTest {

    /**
     * Six bytes, one above 0x7F, to show the bytes print as unsigned upper-case hex:
     * 00:1A:2B:3C:4D:FF.
     */
    private static final byte[] MAC = {0x00, 0x1A, 0x2B, 0x3C, 0x4D, (byte) 0xFF};

    private final NfcWifiDirectNdefComposer composer = new NfcWifiDirectNdefComposer();

    @Test
    public void newComposerHoldsOnlyTheVersionAttribute() throws IOException {
        // A new composer gives one external-type record, "sony.com:wfp2p", holding only the five
        // fixed opening bytes.
        NdefRecord[] records = composer.toNdefMessage().getRecords();
        assertEquals(1, records.length);
        assertEquals(NdefRecord.TNF_EXTERNAL_TYPE, records[0].getTnf());
        assertArrayEquals("sony.com:wfp2p".getBytes(), records[0].getType());
        assertArrayEquals(new byte[] {0x10, 0x4A, 0x00, 0x01, 0x10}, records[0].getPayload());
    }

    @Test
    public void appendedTlvsFollowInOrderOncePerType() throws IOException {
        composer.appendTlv(NfcWifiDirectNdefSonyExtensions.ATTR_TYPE_P2P_DEVICE_ADDRESS,
                new byte[] {1, 2});
        composer.appendTlv(0xffff, new byte[] {9});
        // Each TLV is a two-byte big-endian type, a two-byte length and the value, added after the
        // earlier ones: type 0x0003 with {1,2} gives 00 03 00 02 01 02.
        assertArrayEquals(new byte[] {0x10, 0x4A, 0x00, 0x01, 0x10, 0x00, 0x03, 0x00, 0x02, 1, 2,
                (byte) 0xff, (byte) 0xff, 0x00, 0x01, 9},
                composer.toNdefMessage().getRecords()[0].getPayload());
        // A second TLV of type 0x03 is refused with IOException; types below 0 or above 0xFFFF
        // throw IllegalArgumentException.
        assertThrows(IOException.class, () -> composer.appendTlv(0x03, new byte[] {5}));
        assertThrows(IllegalArgumentException.class, () -> composer.appendTlv(-1, new byte[] {5}));
        assertThrows(IllegalArgumentException.class,
                () -> composer.appendTlv(0x10000, new byte[] {5}));
    }

    @Test
    public void contentListRecordTakesOnlyTheSmaTypes() throws IOException {
        byte[] payload = "list".getBytes();
        for (String type : new String[] {NfcWifiDirectNdefSonyExtensions.NDEF_TYPE_SMA_MUSIC,
                NfcWifiDirectNdefSonyExtensions.NDEF_TYPE_SMA_ALBUM,
                NfcWifiDirectNdefSonyExtensions.NDEF_TYPE_SMA_MOVIE}) {
            // Each call replaces the content-list record, so the message stays at two records: the
            // TLV record, then a MIME record with the SMA type and the payload unchanged.
            composer.appendContentListRecord(type, payload);
            NdefMessage message = composer.toNdefMessage();
            assertEquals(2, message.getRecords().length);
            assertEquals(NdefRecord.TNF_MIME_MEDIA, message.getRecords()[1].getTnf());
            assertArrayEquals(type.getBytes(), message.getRecords()[1].getType());
            assertArrayEquals(payload, message.getRecords()[1].getPayload());
        }
        // Any other type is refused.
        assertThrows(IllegalArgumentException.class,
                () -> composer.appendContentListRecord("video/mp4", payload));
    }

    @Test
    public void contentListPayloadsGiveTheirTextAndRefuseABadPinOrMac() {
        // Array form: MAC, then 1, then udn, object id and seek, then the items joined by commas;
        // with no PIN nothing follows the seek.
        assertEquals("00:1A:2B:3C:4D:FF\n1\nudn,2,0\na,b", new String(composer
                .createContentListPayload(MAC, "udn", 2, 0, null, new String[] {"a", "b"})));
        // Folder form: MAC, then 2, then udn, object id, seek and PIN, then the folder.
        assertEquals("00:1A:2B:3C:4D:FF\n2\nudn,42,7,123456\n/folder", new String(composer
                .createContentListPayload(MAC, "udn", "42", 7, "123456", "/folder")));
        // A PIN with a non-digit or only five digits is refused, and so is a MAC of five or seven
        // bytes.
        assertThrows(IllegalArgumentException.class, () -> composer
                .createContentListPayload(MAC, "udn", 0, 0, "12345a", new String[0]));
        assertThrows(IllegalArgumentException.class, () -> composer
                .createContentListPayload(new byte[5], "udn", 0, 0, null, new String[0]));
        assertThrows(IllegalArgumentException.class, () -> composer
                .createContentListPayload(MAC, "udn", "42", 0, "12345", "/folder"));
        assertThrows(IllegalArgumentException.class, () -> composer
                .createContentListPayload(new byte[7], "udn", "42", 0, null, "/folder"));
    }
}
