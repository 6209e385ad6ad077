/*
 * Links the NFC handover manager to a DLNA media server proxy that lives in another package. On
 * creation, the service starts and binds the proxy and begins Wi-Fi concurrent monitoring. Every
 * handover status command rebuilds the DMS state receiver and the handover manager wrapper. When
 * the handover service connects, a listener is registered; its callbacks build content records,
 * report carrier usage and start DMS sharing after a Wi-Fi handover. Sharing uses the Wi-Fi Direct
 * group owner MAC as its PIN, so a start can wait for the monitor's group report, and sharing
 * stops when Wi-Fi Direct disconnects.
 */
package com.sonyericsson.dlnahandover;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.nfc.NdefMessage;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.sonyericsson.dlna.server.IDlnaNfcHandoverProxyService;
import com.sonyericsson.dlnahandover.wificoncurrent.WifiConcurrentStateMonitor;
import com.sonyericsson.nfc.handover.HandoverManager;
import com.velnenor.nfc.NfcAdapterEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class DlnaHandoverService extends Service implements ServiceConnection,
        WifiConcurrentStateMonitor.WiFiStateListner {

    private static final String TAG = "SemcDlnaHandoverAdapter";

    private HandoverManagerWrapper mHandoverManagerWapper = null;
    private BroadcastReceiver mDlnaDmsServerStateReceiver = null;
    private IDlnaNfcHandoverProxyService mProxyService = null;
    private ContextWrapper mContextWrapper = null;
    private String mCarrierType = null;
    /**
     * Holds the last DMS state broadcast, or -1 if that broadcast had no STATE extra.
     * onStatusCheck counts 10 and 5 as in use.
     */
    private int mServerState;
    private WifiConcurrentStateMonitor mWifiMonitor = null;
    /**
     * Null until onWiFiDirectConnected sees a group owner, and again after Wi-Fi Direct
     * disconnects. While it is null, onResult defers the DMS start instead of sharing.
     */
    private String mGroupOwnerMac = null;
    /**
     * Set when onResult had to wait for the group owner MAC. onWiFiDirectConnected clears it after
     * it attempts the deferred start.
     */
    public boolean mNeedStartServer = false;

    private final static String PACKAGE_NAME_DLNA = "com.sonyericsson.dlna";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContextWrapper = new ContextWrapper(this);
        // The proxy is started as well as bound. A started service keeps running after
        // unbindService, so it outlives this binding. mProxyService stays null until
        // onServiceConnected, and callbacks that arrive earlier skip the DMS work.
        bindToDlnaProxyService();
        mWifiMonitor = new WifiConcurrentStateMonitor(mContextWrapper, this);
        mWifiMonitor.startMonitor();
    }

    private void bindToDlnaProxyService() {
        Intent serviceOnNetIntent = new Intent(
                "com.velnenor.dlna.intent.action.DLNA_NFC_HANDOVER_PROXY");
        serviceOnNetIntent.setPackage(PACKAGE_NAME_DLNA);
        startService(serviceOnNetIntent);
        bindService(serviceOnNetIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "in DlnaHandoverService.onStartCommand(), intent: " + intent);

        if (intent != null) {
            String action = intent.getAction();
            final String sActionDhoStateChanged = "com.sonyericsson.nfc.handover.action.HANDOVER_SERVICE_STATUS";
            if (sActionDhoStateChanged.equals(action)) {
                // Tearing down first keeps repeated status commands from stacking receivers or
                // listeners, because register always creates new ones.
                unRegister();
                register(intent);
            }
        }

        // The return value of super decides the restart behaviour. This method only acts on the
        // status action and ignores a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        unRegister();

        // Released even if the proxy disconnected or never connected.
        unbindService(this);
        mProxyService = null;

        // The monitor is stopped and dropped only while it reports running. Otherwise the field
        // keeps its reference.
        if (mWifiMonitor != null && mWifiMonitor.isWifiMonitorRunning()) {
            mWifiMonitor.stopMonitor();
            mWifiMonitor = null;
        }
        super.onDestroy();
    }

    private void unRegister() {
        Log.d(TAG,"unRegister/in");
        if (mHandoverManagerWapper != null) {
            // If unregistering throws IllegalStateException, the wrapper is not cleared. A later
            // unRegister will try again.
            try {
                mHandoverManagerWapper.unregisterHandoverServiceListener();
                mHandoverManagerWapper = null;
                Log.d(TAG, "unregister DLNA listener for NFC successfully");
            } catch (IllegalStateException e) {
                Log.e(TAG,
                        "HandoverManager can't unregister the HandoverServiceListerner");
            }
        }

        if (mDlnaDmsServerStateReceiver != null) {
            unregisterReceiver(mDlnaDmsServerStateReceiver);
            mDlnaDmsServerStateReceiver = null;
            Log.d(TAG, "unregister DlnaDmsServerStateReceiver for NFC successfully");
        }

        Log.d(TAG, "unRegister/out");
    }

    private void register(Intent intent) {
        // Register DlnaDmsServerStateReceiver
        mDlnaDmsServerStateReceiver = new DlnaDmsStatusReceiver();
        IntentFilter dmsStatusFilter = new IntentFilter();
        dmsStatusFilter.addAction("com.sonyericsson.dlna.server.intent.action.STATE_CHANGED");
        registerReceiver(mDlnaDmsServerStateReceiver, dmsStatusFilter);

        RegisterDlnaConnection oConnection = new RegisterDlnaConnection();
        // The manager class name comes straight from the start intent and is passed on unchecked,
        // even if it is null.
        String managerClassName = intent.getStringExtra(DlnaHandoverUtil.EXTRA_HANDOVERMANGER_CLASSNAME);
        mHandoverManagerWapper = new HandoverManagerWrapper(getApplicationContext(), oConnection, managerClassName);
        Log.d(TAG, "register DLNA listener for NFC successfully");
    }

    private class RegisterDlnaConnection implements HandoverManager.HandoverServiceConnection {

        @Override
        public void onHandoverServiceConnected() {
            Log.d(TAG, "in onHandoverConnected()");

            Collection<String> types = new ArrayList<String>(3);
            types.add("image/*");
            types.add("video/*");
            types.add("audio/*");

            HandoverManager.AppCapability cap = HandoverManager.AppCapability.supportWifiDirect(
                    (short) NfcAdapterEx.NfcWifiDirectNdefSonyExtensions.CAPABILITY_DLNA,
                    "application/x-sma.*",
                    (byte) 0,
                    types);
            // The wrapper may have been cleared by unRegister before this connect callback
            // arrives. In that case no listener is registered.
            if (mHandoverManagerWapper != null) {
                HandoverManager.HandoverServiceListener listerner = new HandoverListener();
                mHandoverManagerWapper.registerHandoverServiceListener(getPackageName(),listerner, cap);
            }
        }

        @Override
        public void onHandoverServiceDisconnected() {
        }

    }

    private class HandoverListener implements HandoverManager.HandoverServiceListener {
        @Override
        public void onResult(HandoverManager.HandoverResult handoverResult) {
            Log.d(TAG, "onResult called");
            if (handoverResult == null) {
                Log.e(TAG, "handoverResult is null");
            } else {
                String carriertype = handoverResult.carrierType;
                Log.d(TAG, "carriertype:" + carriertype);
                if (carriertype.equals("Wifi") || carriertype.equals("Wifi_direct")) {
                        if (mProxyService != null) {
                            Log.d(TAG, "starting DMS: owner MAC:" + mGroupOwnerMac);
                            // Without the owner MAC there is no PIN. Group info is requested and
                            // the start is left to onWiFiDirectConnected, which checks
                            // mNeedStartServer.
                            if (mGroupOwnerMac == null) {
                                mWifiMonitor.requestGroupInfo();
                                mNeedStartServer = true;
                            } else {
                                try {
                                    mProxyService.setPinCode(mGroupOwnerMac);
                                    mProxyService.startDmsShare();
                                } catch (RemoteException e) {
                                    Log.e(TAG, "Fail to start DMS:" + e.getMessage());
                                }
                            }
                        }
                }
            }
        }



        @Override
        public void onStatusCheck(String carrierType) {
            Log.d(TAG, "onStatusCheck/in carrierType: " + carrierType);
            Log.d(TAG, "onStatusCheck/in serverState: " + mServerState);
            Log.d(TAG, "onStatusCheck/in currentType: " + mCarrierType);
            // A carrier is reported as used only when it matches the type of the last aux request
            // and the server state is 10 or 5. For example, if mCarrierType is "Wifi" and the
            // state is 5, a check for "Wifi" reports true, but a check for "Wifi_direct" reports
            // false.
            if (carrierType != null && mHandoverManagerWapper != null) {
                boolean isUsed = false;
                if (carrierType.equals(mCarrierType)) {
                    if (mServerState == DlnaHandoverUtil.SERVER_STATE_RUNNING
                            || mServerState == DlnaHandoverUtil.SERVER_STATE_TURNING_ON) {
                        isUsed = true;
                    }
                }
                mHandoverManagerWapper.setCarrierStatus(carrierType, isUsed);
            }
        }

        @Override
        public void onAuxRequest(int session, String carrierType) {
            Log.d(TAG, "onAuxRequest/in carrierType: " + carrierType);
            byte[] record = null;
            // The carrier type is stored before the record is composed, because getMacAddress
            // picks its lookup from mCarrierType.
            mCarrierType = carrierType;
            try {
                record = composeContentRecord();
            } catch (RemoteException e) {
                Log.e(TAG, "Fail to compose content record:" + e.getMessage());
            }
            // The wrapper still gets a request if composing failed or returned null. In that case
            // the record passed is null.
            if (mHandoverManagerWapper != null) {
                mHandoverManagerWapper.requestAux(session, carrierType, record);
            }
        }

        @Override
        public void onAuxCollect(int session, String carrierType, String auxType, byte[] payload) {
            Log.d(TAG, "onAuxCollect called");
        }

        @Override
        public void onSnepGetResult(int result, NdefMessage message) {
            Log.d(TAG, "onSnepGetResult called");
        }

        @Override
        public void onSnepPutResult(int result) {
            Log.d(TAG, "onSnepPutResult called");
        }
    }

    /**
     * Builds the content-list payload from the media being shared, this device's MAC and the DMS
     * UDN. Any missing wrapper, proxy, media info, MAC, UDN, MIME type or URI makes it return
     * null. RemoteException from the proxy calls reaches the caller.
     */
    public byte[] composeContentRecord() throws RemoteException {
        Log.d(TAG, "composeContentRecord/in");
        byte[] record = null;

        if (mHandoverManagerWapper == null || mProxyService == null) {
            return record;
        }

        HandoverManager.MediaInfo mediaInfo = mHandoverManagerWapper.getMediaInfo();

        if (mediaInfo == null) {
            return record;
        }

        String macAddress = getMacAddress();
        if (macAddress == null || macAddress.isEmpty()) {
            return record;
        }

        byte[] macAddressBytes = convertMacAddress(macAddress);
        // The UDN is looked up with the MAC string, not with the parsed bytes.
        String udn = mProxyService.getDmsUdn(macAddress);

        if (udn == null) {
            Log.d(TAG, "composeContentRecord/ return udn is null");
            return record;
        }

        String mimeType = mediaInfo.mimeType;
        if (mimeType == null) {
            Log.d(TAG, "composeContentRecord/ return udn is null");
            return record;
        }
        Log.d(TAG, "composeContentRecord/ mediaInfo:" + mediaInfo);
        Log.d(TAG, "composeContentRecord/ mediaUri:" + mediaInfo.uri);
        Log.d(TAG, "composeContentRecord/ mimeType:" + mimeType);
        Log.d(TAG, "composeContentRecord/ macAddress:" + Arrays.toString(macAddressBytes));
        Log.d(TAG, "composeContentRecord/ udn:" + udn);
        Log.d(TAG, "composeContentRecord/ pbpos:" + mediaInfo.seekPosition);
        Log.d(TAG, "composeContentRecord/ offset:" + mediaInfo.listOffset);

        NfcAdapterEx.NfcWifiDirectNdefComposer composer = new NfcAdapterEx.NfcWifiDirectNdefComposer();
        String folderId = null;
        String objectId = null;
        Uri mediaUri = mediaInfo.uri;
        if (mediaUri == null) {
            Log.d(TAG, "composeContentRecord/ return mediaUri is null");
            return record;
        }

        // A substring test is used, so any MIME type containing audio, image or video counts as
        // supported, such as "audio/mpeg" or "video/mp4". The object ID is resolved from the URI
        // first, and the folder ID is then resolved from that object ID.
        if (mimeType.contains("audio") || mimeType.contains("image")|| mimeType.contains("video")) {
            objectId = mProxyService.getObjectId(mediaInfo.uri);
            folderId = mProxyService.getFolderId(objectId);
        } else {
            Log.d(TAG, "composeContentRecord/ return mimeType unsupported");
            return record;
        }

        record = composer.createContentListPayload(macAddressBytes, udn,
                objectId, mediaInfo.seekPosition, null, folderId);

        return record;
    }

    /**
     * Parses a colon-separated MAC into six bytes, with each part read as hex. For example,
     * "00:1a:2b:3c:4d:ff" gives {0, 26, 43, 60, 77, -1}. If the string does not split into exactly
     * six parts, it returns null. A non-hex part throws NumberFormatException, which is not caught
     * here.
     */
    private byte[] convertMacAddress(String sMac) {
        if (sMac == null || sMac.isEmpty()) {
            return null;
        }

        String[] macParts = sMac.split(":");
        if (macParts == null||macParts.length!=6) {
            return null;
        }

        byte[] result = new byte[6];
        for (int i = 0; i < macParts.length; i++) {
            int value = Integer.parseInt(macParts[i], 16);
            result[i] = (byte)value;
        }
        return result;
    }

    /**
     * Chooses the address lookup by the carrier of the last aux request. If the carrier type is
     * unknown, or the lookup returns null or an empty string, it falls back to reading the address
     * from a file.
     */
    private String getMacAddress() {
        String result = null;
        if ("Wifi_direct".equals(mCarrierType)) {
            result = DlnaHandoverUtil.getMacAddress(mContextWrapper,
                    WifiConcurrentStateMonitor.WIFI_MODE_DIRECT);
        } else if ("Wifi".equals(mCarrierType)) {
            result = DlnaHandoverUtil.getMacAddress(mContextWrapper,
                    WifiConcurrentStateMonitor.WIFI_MODE_AP);
        }

        if (result == null || result.length() == 0) {
            result = DlnaHandoverUtil.getMacAddressFromFile();
        }

        return result;
    }

    private class DlnaDmsStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"DlnaDmsStatusReceiver.onReceive(),intent=" + intent);

            if (context == null || intent == null) {
                return;
            }

            String action = intent.getAction();

            final String sActionDmsStatusChanged = "com.sonyericsson.dlna.server.intent.action.STATE_CHANGED";
            if (sActionDmsStatusChanged.equals(action)) {
                // Broadcasts without a STATE extra store -1, which onStatusCheck never treats as
                // in use.
                mServerState = intent.getIntExtra("STATE", -1);
                Log.d(TAG, "Server state:" + mServerState);
            }
        }
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only a binding from the DLNA package sets the proxy, and the same check guards clearing
        // it on disconnect.
        if (PACKAGE_NAME_DLNA.equals(name.getPackageName())) {
            mProxyService = IDlnaNfcHandoverProxyService.Stub.asInterface(service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "onServiceDisconnected/in name:" + name);

        if (PACKAGE_NAME_DLNA.equals(name.getPackageName())) {
            mProxyService = null;
        }
    }

    /**
     * Called by the monitor when the Wi-Fi Direct link drops. It forgets the group owner MAC, and
     * stops sharing only if the proxy is bound.
     */
    @Override
    public void onWiFiDirectDisconnected() {
        mGroupOwnerMac = null;
        if (mProxyService != null) {
            try {
                mProxyService.stopDmsShare();
            } catch (RemoteException e) {
                Log.e(TAG, "Fail to stop DMS:" + e.getMessage());
            }
        }
    }

    @Override
    public void onWiFiDirectConnected(WifiP2pGroup group) {
        // Always records the owner MAC for later onResult calls. If a start was deferred, it sets
        // that MAC as the PIN and starts sharing. The flag is cleared even if the remote call
        // fails, so a failed start is not retried here.
        if (group != null) {
            WifiP2pDevice ownerDevice = group.getOwner();
            if (ownerDevice != null && ownerDevice.deviceAddress != null) {
                mGroupOwnerMac = ownerDevice.deviceAddress;
                Log.d(TAG, "Group Owner MAC: " + mGroupOwnerMac + " Need start Server?" + mNeedStartServer);
                if (mNeedStartServer && mProxyService != null) {
                    try {
                        mProxyService.setPinCode(mGroupOwnerMac);
                        mProxyService.startDmsShare();
                    } catch (RemoteException e) {
                        Log.e(TAG, "Fail to start DMS:" + e.getMessage());
                    }
                    mNeedStartServer = false;
                }
            }
        }
    }

}
