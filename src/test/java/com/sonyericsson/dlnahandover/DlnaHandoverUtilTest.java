/*
 * Checks DlnaHandoverUtil's helpers under Robolectric: UDN parsing from an SSDP reply, per-type
 * MAC storage through a Context, and list copying.
 */
package com.sonyericsson.dlnahandover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DlnaHandoverUtilTest {

    @Test
    public void udnComesFromTheUsnOfAnOkReply() {
        // The UDN is the USN value up to "::", and the header name matches in any case; a non-200
        // reply, a reply without USN, or null gives an empty string.
        assertEquals("uuid:1234", DlnaHandoverUtil.getUdnFromSsdpResponse(
                "HTTP/1.1 200 OK\r\nUSN: uuid:1234::upnp:rootdevice\r\n\r\n"));
        assertEquals("uuid:abcd", DlnaHandoverUtil.getUdnFromSsdpResponse(
                "HTTP/1.1 200 OK\r\nusn: uuid:abcd\r\n"));
        assertEquals("", DlnaHandoverUtil.getUdnFromSsdpResponse(
                "HTTP/1.1 404 Not Found\r\nUSN: uuid:1234\r\n"));
        assertEquals("", DlnaHandoverUtil.getUdnFromSsdpResponse(
                "HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\n"));
        assertEquals("", DlnaHandoverUtil.getUdnFromSsdpResponse(null));
    }

    @Test
    public void macAddressesAreKeptOnePerType() {
        ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication());
        // A later save for the same type replaces the earlier one; a type never saved gives null.
        DlnaHandoverUtil.saveMacAddress(context, 1, "02:00:00:00:00:01");
        DlnaHandoverUtil.saveMacAddress(context, 2, "02:00:00:00:00:02");
        DlnaHandoverUtil.saveMacAddress(context, 2, "02:00:00:00:00:03");
        assertEquals("02:00:00:00:00:01", DlnaHandoverUtil.getMacAddress(context, 1));
        assertEquals("02:00:00:00:00:03", DlnaHandoverUtil.getMacAddress(context, 2));
        assertNull(DlnaHandoverUtil.getMacAddress(context, 3));
    }

    @Test
    public void collections2ArrayListCopies() {
        // The copy equals the source but is a different list; null gives an empty list.
        List<String> source = Arrays.asList("a", "b");
        List<String> copy = DlnaHandoverUtil.collections2ArrayList(source);
        assertEquals(source, copy);
        assertNotSame(source, copy);
        assertTrue(DlnaHandoverUtil.collections2ArrayList(null).isEmpty());
    }
}
