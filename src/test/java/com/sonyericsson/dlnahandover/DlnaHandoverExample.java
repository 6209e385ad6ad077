/*
 * Runs the app in its host, Robolectric, and plays the host's part: Android delivers the handover
 * status broadcast and creates the service; the stand-ins in stubs/ play the DLNA app's proxy and
 * the NFC service; broadcasts and Robolectric's WifiP2pManager play the Wi-Fi framework. It asserts
 * nothing: it prints the app's log. Run it with: mvn test -Dtest=DlnaHandoverExample
 */
package com.sonyericsson.dlnahandover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.sonyericsson.dlna.server.DlnaNfcHandoverProxy;
import com.sonyericsson.nfc.handover.HandoverManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DlnaHandoverExample {

    private static final String ACTION_STATUS =
            "com.sonyericsson.nfc.handover.action.HANDOVER_SERVICE_STATUS";
    private static final String EXTRA_STATUS = "com.sonyericsson.nfc.handover.extra.STATUS";

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        // 1. The DLNA app's proxy service answers the bind intent.
        Intent bind = new Intent(DlnaHandoverUtil.ACTION_START_DLNA_HANDVOER_PROXY)
                .setPackage("com.sonyericsson.dlna");
        host.setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.sonyericsson.dlna", DlnaNfcHandoverProxy.class.getName()),
                new DlnaNfcHandoverProxy(app));

        // 2. The NFC service reports its status; Android starts the service the receiver asked for.
        app.sendBroadcast(new Intent(ACTION_STATUS).putExtra(EXTRA_STATUS, 1));
        looper.idle();
        ServiceController<DlnaHandoverService> service = Robolectric
                .buildService(DlnaHandoverService.class, host.getNextStartedService())
                .create().startCommand(0, 1);
        looper.idle();

        // 3. The Wi-Fi framework tells this device's Wi-Fi Direct address.
        WifiP2pDevice thisDevice = new WifiP2pDevice();
        thisDevice.deviceAddress = "02:11:22:33:44:55";
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, thisDevice));
        looper.idle();

        // 4. The NFC service sets the media on show and asks for the aux data.
        HandoverManager.MediaInfo media = new HandoverManager.MediaInfo();
        media.uri = Uri.parse("content://media/external/video/media/42");
        media.mimeType = "video/mp4";
        media.seekPosition = 61000;
        HandoverManager.setMediaInfo(media);
        HandoverManager.getListener().onAuxRequest(1, "Wifi_direct");
        System.out.println("aux payload:\n" + new String(HandoverManager.getAuxPayload()));

        // 5. The handover is done; the Wi-Fi framework reports the group and its owner.
        HandoverManager.getListener().onResult(new HandoverManager.HandoverResult("Wifi_direct"));
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceAddress = "02:aa:bb:cc:dd:ee";
        WifiP2pGroup group = new WifiP2pGroup();
        group.setOwner(owner);
        Object monitor = ReflectionHelpers.getField(service.get(), "mWifiMonitor");
        shadowOf((WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE))
                .setGroupInfo(ReflectionHelpers.getField(monitor, "mChannel"), group);
        looper.idle();
        HandoverManager.getListener().onStatusCheck("Wifi_direct");
        System.out.println("carrier status of Wifi_direct: "
                + HandoverManager.getCarrierStatus("Wifi_direct"));

        // 6. The Wi-Fi Direct connection is lost.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI_P2P,
                        0, true, NetworkInfo.State.DISCONNECTED)));
        looper.idle();

        // 7. The NFC service stops; Android destroys the service the receiver stopped.
        app.sendBroadcast(new Intent(ACTION_STATUS).putExtra(EXTRA_STATUS, 2));
        looper.idle();
        System.out.println("stopped: " + host.getNextStoppedService());
        service.destroy();
    }
}
