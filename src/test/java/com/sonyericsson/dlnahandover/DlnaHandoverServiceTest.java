/*
 * Drives DlnaHandoverService inside Robolectric against the static HandoverManager and a
 * call-recording DlnaNfcHandoverProxy bound in place of the DLNA app's service. Each test starts
 * the service, either through the status broadcast or from a hand-built intent. It then plays the
 * NFC service through the registered listener and the Wi-Fi framework through broadcasts and the
 * WifiP2pManager shadow. It checks proxy calls, aux payloads, carrier status and saved MAC
 * addresses. Helpers idle the main looper after acting, because broadcast delivery and the
 * connection callback both run there. start() must come first, since the service and the listener
 * exist only after it.
 */
package com.sonyericsson.dlnahandover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import com.sonyericsson.dlna.server.DlnaNfcHandoverProxy;
import com.sonyericsson.nfc.handover.HandoverManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DlnaHandoverServiceTest {

    /**
     * Action and extra of the NFC service's status broadcast:
     * statusBroadcastStartsOrStopsTheService checks that 1 and 3 start the service, 2 or a missing
     * extra stop it, and 4 does neither.
     */
    private static final String ACTION_STATUS =
            "com.sonyericsson.nfc.handover.action.HANDOVER_SERVICE_STATUS";
    private static final String EXTRA_STATUS = "com.sonyericsson.nfc.handover.extra.STATUS";
    /**
     * THIS_MAC is reported as this device's Wi-Fi Direct address and heads the Wifi_direct aux
     * payload; OWNER_MAC is the group owner's address, which the service passes to the proxy as
     * the PIN.
     */
    private static final String THIS_MAC = "02:11:22:33:44:55";
    private static final String OWNER_MAC = "02:aa:bb:cc:dd:ee";

    private Application app;
    private ShadowApplication host;
    private ShadowLooper looper;
    /**
     * Proxy calls in arrival order, as "pin <code>", "start" or "stop"; JUnit makes a new test
     * instance per method, so each test starts with an empty list.
     */
    private final List<String> proxyCalls = new ArrayList<String>();
    /**
     * Set only by start(); reportGroupOwner and the destroy steps read it, so they must follow
     * start().
     */
    private ServiceController<DlnaHandoverService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(app);
        looper = shadowOf(Looper.getMainLooper());
        // Binds the service's proxy bind intent to an anonymous subclass that records each call,
        // then runs the base behaviour, which broadcasts the DMS state on start and stop.
        Intent bind = new Intent(DlnaHandoverUtil.ACTION_START_DLNA_HANDVOER_PROXY)
                .setPackage("com.sonyericsson.dlna");
        host.setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.sonyericsson.dlna", DlnaNfcHandoverProxy.class.getName()),
                new DlnaNfcHandoverProxy(app) {
                    @Override
                    public void setPinCode(String pinCode) {
                        proxyCalls.add("pin " + pinCode);
                        super.setPinCode(pinCode);
                    }

                    @Override
                    public void startDmsShare() {
                        proxyCalls.add("start");
                        super.startDmsShare();
                    }

                    @Override
                    public void stopDmsShare() {
                        proxyCalls.add("stop");
                        super.stopDmsShare();
                    }
                });
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Robolectric delivers the broadcast on the main looper, so receivers have run only after
        // this idle.
        looper.idle();
    }

    private Intent statusIntent(int status) {
        return new Intent(ACTION_STATUS).putExtra(EXTRA_STATUS, status);
    }

    /** Sends STATUS 1 and builds the service from the intent the receiver started. */
    private HandoverManager.HandoverServiceListener start() {
        broadcast(statusIntent(1));
        return start(host.getNextStartedService());
    }

    /**
     * The idle runs the onHandoverServiceConnected callback that HandoverManager posts to the main
     * looper; the tests expect the listener to be registered by then, so it is read afterwards.
     */
    private HandoverManager.HandoverServiceListener start(Intent intent) {
        service = Robolectric.buildService(DlnaHandoverService.class, intent).create()
                .startCommand(0, 1);
        looper.idle();
        return HandoverManager.getListener();
    }

    /**
     * Reports THIS_MAC as this device's P2P address; the service is expected to save it as MAC
     * type 2.
     */
    private void reportThisDevice() {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = THIS_MAC;
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
    }

    /**
     * Gives WifiP2pManager's shadow a group owned by mac, keyed by the channel held in the
     * service's private mWifiMonitor, read by reflection; the service sees it only when the main
     * looper next runs.
     */
    private void reportGroupOwner(String mac) {
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceAddress = mac;
        WifiP2pGroup group = new WifiP2pGroup();
        group.setOwner(owner);
        Object monitor = ReflectionHelpers.getField(service.get(), "mWifiMonitor");
        shadowOf((WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE))
                .setGroupInfo(ReflectionHelpers.getField(monitor, "mChannel"), group);
    }

    /**
     * A disconnected P2P NetworkInfo is expected to stop the share, a connected one to cause no
     * proxy call.
     */
    private void reportP2pConnection(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, connected
                ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info));
    }

    /**
     * Sets the media the NFC service reports: the proxy turns the URI's last segment 42 into the
     * object id, and seek position 5 follows it in the content list.
     */
    private void setMedia(String mimeType) {
        HandoverManager.MediaInfo media = new HandoverManager.MediaInfo();
        media.uri = Uri.parse("content://media/external/video/media/42");
        media.mimeType = mimeType;
        media.seekPosition = 5;
        HandoverManager.setMediaInfo(media);
    }

    /**
     * Sends the same DMS state broadcast the proxy sends; null leaves the extra out.
     */
    private void reportServerState(Integer state) {
        Intent intent = new Intent(DlnaHandoverUtil.ACTION_STATE_CHANGED);
        if (state != null) {
            intent.putExtra(DlnaHandoverUtil.EXTRA_STATE, state);
        }
        broadcast(intent);
    }

    /**
     * Counts every registered receiver whose filter has the action, so a duplicate registration
     * shows as 2.
     */
    private int receiversFor(String action) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : host.getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(action)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void statusBroadcastStartsOrStopsTheService() {
        // Each of 1 and 3 queues a start of DlnaHandoverService and no stop.
        for (int status : new int[] {1, 3}) {
            broadcast(statusIntent(status));
            assertEquals(DlnaHandoverService.class.getName(),
                    host.getNextStartedService().getComponent().getClassName());
            assertNull(host.getNextStoppedService());
        }
        // Status 2 and a status broadcast without the extra each queue one stop; the next two
        // reads take them in order.
        broadcast(statusIntent(2));
        broadcast(new Intent(ACTION_STATUS));
        assertEquals(ACTION_STATUS, host.getNextStoppedService().getAction());
        assertEquals(ACTION_STATUS, host.getNextStoppedService().getAction());
        // Status 4 neither starts nor stops.
        broadcast(statusIntent(4));
        assertNull(host.getNextStartedService());
        assertNull(host.getNextStoppedService());
    }

    @Test
    public void startBindsTheProxyAndRegistersTheListenerOnce() {
        HandoverManager.HandoverServiceListener first = start();
        // The service itself is the connection bound to the proxy.
        assertTrue(host.getBoundServiceConnections().contains(service.get()));
        assertEquals(app.getPackageName(), HandoverManager.getAppName());
        HandoverManager.AppCapability capability = HandoverManager.getCapability();
        assertEquals("Wifi_direct", capability.carrierType);
        assertEquals(DlnaHandoverUtil.DLNA_AUX_TYPE, capability.auxType);
        assertEquals(Arrays.asList("image/*", "video/*", "audio/*"), capability.mimeTypes);

        // A second start command must not add a second state receiver, and it registers a fresh
        // listener in place of the first.
        service.startCommand(0, 2);
        looper.idle();
        assertEquals(1, receiversFor(DlnaHandoverUtil.ACTION_STATE_CHANGED));
        assertNotSame(first, HandoverManager.getListener());
    }

    @Test
    public void auxRequestSendsTheContentListOfTheMediaOnShow() {
        HandoverManager.HandoverServiceListener listener = start();
        setMedia("video/mp4");
        // Before this device's P2P address is known, the aux request yields a null payload.
        listener.onAuxRequest(1, "Wifi_direct");
        assertNull(HandoverManager.getAuxPayload());

        reportThisDevice();
        // A type 1 address is saved directly so the Wifi carrier has one to use.
        DlnaHandoverUtil.saveMacAddress(new ContextWrapper(app), 1, "02:00:00:00:00:01");
        listener.onAuxRequest(1, "Wifi_direct");
        // Trace: THIS_MAC, then 2 for the folder form, then the UDN the proxy builds from THIS_MAC
        // lower-cased without colons, object id 42 and seek 5, then /external/video/media, the URI
        // path before its last segment.
        assertEquals(THIS_MAC + "\n2\nuuid:00000000-0000-0000-0000-021122334455,42,5"
                + "\n/external/video/media", new String(HandoverManager.getAuxPayload()));
        // For Wifi the payload starts with the type 1 address instead.
        listener.onAuxRequest(2, "Wifi");
        assertTrue(new String(HandoverManager.getAuxPayload()).startsWith("02:00:00:00:00:01\n"));

        // A MIME type outside image, video and audio gives no payload.
        setMedia("text/plain");
        listener.onAuxRequest(3, "Wifi_direct");
        assertNull(HandoverManager.getAuxPayload());
    }

    @Test
    public void statusCheckReportsTheCarrierOfTheLastAuxRequestWhileSharing() {
        HandoverManager.HandoverServiceListener listener = start();
        // This records Wifi_direct as the carrier to report, even though no payload can be built
        // yet.
        listener.onAuxRequest(1, "Wifi_direct");
        // States 5 and 10 count as sharing, while 0 and a missing state do not; only the recorded
        // carrier reports true, and any other reports false.
        reportServerState(5);
        listener.onStatusCheck("Wifi_direct");
        assertEquals(true, HandoverManager.getCarrierStatus("Wifi_direct"));
        listener.onStatusCheck("Wifi");
        assertEquals(false, HandoverManager.getCarrierStatus("Wifi"));

        reportServerState(0);
        listener.onStatusCheck("Wifi_direct");
        assertEquals(false, HandoverManager.getCarrierStatus("Wifi_direct"));
        reportServerState(10);
        listener.onStatusCheck("Wifi_direct");
        assertEquals(true, HandoverManager.getCarrierStatus("Wifi_direct"));
        reportServerState(null);
        listener.onStatusCheck("Wifi_direct");
        assertEquals(false, HandoverManager.getCarrierStatus("Wifi_direct"));
    }

    @Test
    public void handoverResultStartsSharingWithTheGroupOwnerMacAsPin() {
        HandoverManager.HandoverServiceListener listener = start();
        // No group owner is known yet, so the result makes no proxy call at first.
        listener.onResult(new HandoverManager.HandoverResult("Wifi_direct"));
        assertTrue(proxyCalls.isEmpty());
        reportGroupOwner(OWNER_MAC);
        // Once the looper runs, the group owner's address is sent as the PIN, then the share
        // starts.
        looper.idle();
        assertEquals(Arrays.asList("pin " + OWNER_MAC, "start"), proxyCalls);
        // A P2P connect adds no call.
        reportP2pConnection(true);
        assertEquals(2, proxyCalls.size());

        // Wifi also sets the PIN and starts again with the same owner address; Bluetooth makes no
        // call.
        listener.onResult(new HandoverManager.HandoverResult("Wifi"));
        assertEquals(Arrays.asList("pin " + OWNER_MAC, "start", "pin " + OWNER_MAC, "start"),
                proxyCalls);
        listener.onResult(new HandoverManager.HandoverResult("Bluetooth"));
        assertEquals(4, proxyCalls.size());

        // The disconnect stops the share; the next Wifi_direct result picks up the new owner's
        // address as the PIN.
        reportP2pConnection(false);
        reportGroupOwner("02:aa:bb:cc:dd:ff");
        listener.onResult(new HandoverManager.HandoverResult("Wifi_direct"));
        looper.idle();
        assertEquals(Arrays.asList("stop", "pin 02:aa:bb:cc:dd:ff", "start"),
                proxyCalls.subList(4, proxyCalls.size()));
    }

    @Test
    public void losingWifiDirectStopsSharing() {
        start();
        // A P2P disconnect and P2P being disabled each stop the share once.
        reportP2pConnection(false);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        assertEquals(Arrays.asList("stop", "stop"), proxyCalls);
    }

    @Test
    public void wifiMonitorSavesThisDevicesAddresses() {
        start();
        reportThisDevice();
        // On WIFI_STATE_CHANGED the Wi-Fi MAC is read from WifiManager's connection info and saved
        // as type 1, beside the P2P address saved as type 2.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:00:00:00:00:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        ContextWrapper context = new ContextWrapper(app);
        assertEquals(THIS_MAC, DlnaHandoverUtil.getMacAddress(context, 2));
        assertEquals("02:00:00:00:00:01", DlnaHandoverUtil.getMacAddress(context, 1));
    }

    @Test
    public void stopUnregistersAndUnbinds() {
        start();
        // Destroying removes the listener, the state receiver and the proxy binding.
        service.destroy();
        assertNull(HandoverManager.getListener());
        assertEquals(0, receiversFor(DlnaHandoverUtil.ACTION_STATE_CHANGED));
        assertTrue(host.getUnboundServiceConnections().contains(service.get()));
    }

    /** Handed to the wrapper by name in the start intent; records each call it gets. */
    public static class MockHandoverManager implements HandoverManagerWrapper.IMockHandoverManager {
        /**
         * Static, because the wrapper creates its own instance from the class name, so the test
         * can reach calls and the listener only through the class; the test clears the list before
         * use.
         */
        static final List<String> sCalls = new ArrayList<String>();
        static HandoverManager.HandoverServiceListener sListener;

        @Override
        public void init(Context context, HandoverManager.HandoverServiceConnection conn) {
            sCalls.add("init");
            // Posts the connection callback to the main looper, as HandoverManager's constructor
            // does, so start()'s idle delivers it.
            new Handler(Looper.getMainLooper()).post(conn::onHandoverServiceConnected);
        }

        @Override
        public void registerHandoverServiceListener(String appName,
                HandoverManager.HandoverServiceListener listener,
                HandoverManager.AppCapability capability) {
            sCalls.add("register " + appName);
            sListener = listener;
        }

        @Override
        public void unregisterHandoverServiceListener() {
            sCalls.add("unregister");
        }

        @Override
        public void setCarrierStatus(String carrierType, boolean active) {
            sCalls.add("status " + carrierType + " " + active);
        }

        @Override
        public void requestAux(int sessionId, String carrierType, byte[] payload) {
            sCalls.add("aux " + sessionId + " " + carrierType);
        }

        @Override
        public HandoverManager.MediaInfo getMediaInfo() {
            sCalls.add("media");
            return null;
        }
    }

    @Test
    public void wrapperForwardsToTheManagerNamedInTheStartIntent() {
        MockHandoverManager.sCalls.clear();
        // The extra names MockHandoverManager, so the wrapper forwards to it instead of
        // HandoverManager.
        start(new Intent(app, DlnaHandoverService.class).setAction(ACTION_STATUS).putExtra(
                DlnaHandoverUtil.EXTRA_HANDOVERMANGER_CLASSNAME, MockHandoverManager.class.getName()));
        MockHandoverManager.sListener.onStatusCheck("Wifi");
        MockHandoverManager.sListener.onAuxRequest(3, "Wifi");
        service.destroy();
        // Expected order: init on start, registration under the package name, false status since
        // nothing is shared, a media read before the aux request, and unregistration on destroy.
        assertEquals(Arrays.asList("init", "register " + app.getPackageName(), "status Wifi false",
                "media", "aux 3 Wifi", "unregister"), MockHandoverManager.sCalls);

        HandoverManager.setMediaInfo(new HandoverManager.MediaInfo());
        // With a class name that loads nothing and a null connection, each call is expected to
        // return without throwing; getMediaInfo gives null even though HandoverManager holds
        // media, so the wrapper does not fall back to it.
        HandoverManagerWrapper wrapper = new HandoverManagerWrapper(app, null, "no.such.Manager");
        wrapper.registerHandoverServiceListener("app", null, null);
        wrapper.setCarrierStatus("Wifi", true);
        wrapper.requestAux(1, "Wifi", new byte[0]);
        wrapper.unregisterHandoverServiceListener();
        assertNull(wrapper.getMediaInfo());
    }
}
