/*
 * Watches Wi-Fi and Wi-Fi Direct broadcasts, tells an optional listener when a Wi-Fi Direct group
 * connects or disconnects, and stores this device's MAC address for each mode through
 * DlnaHandoverUtil. startMonitor must run first: it gets the P2P manager and channel, asks for the
 * current group, and registers an inner receiver that calls back into this instance and shares
 * mP2pManager, mChannel and mListener. Group info replies always come back through
 * onGroupInfoAvailable, which reports them as connections. stopMonitor unregisters the receiver
 * and clears the running flag.
 */
package com.sonyericsson.dlnahandover.wificoncurrent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import com.sonyericsson.dlnahandover.DlnaHandoverUtil;

public class WifiConcurrentStateMonitor implements WifiP2pManager.GroupInfoListener{
    /**
     * Mode codes given to DlnaHandoverUtil.saveMacAddress to say which interface an address
     * belongs to: AP for the address read from WifiManager connection info, DIRECT for the Wi-Fi
     * Direct device address.
     */
    public static final int WIFI_MODE_AP = 1;
    public static final int WIFI_MODE_DIRECT = 2;

    /**
     * Both callbacks run on the main thread: group replies come through a channel built on the
     * main looper, and the receiver is registered without a handler.
     */
    public interface WiFiStateListner{
        void onWiFiDirectConnected(WifiP2pGroup group);
        void onWiFiDirectDisconnected();
    }

    private ContextWrapper mContextWrapper = null;
    private BroadcastReceiver mWifiStateReceiver = null;
    /**
     * Keeps startMonitor from registering a second receiver and stopMonitor from unregistering one
     * that is not registered.
     */
    private boolean mIsWifiMonitorOn = false;
    private WiFiStateListner mListener = null;
    /**
     * Stays null until startMonitor, so requestGroupInfo does nothing before monitoring has
     * started once.
     */
    private WifiP2pManager mP2pManager = null;
    private WifiP2pManager.Channel mChannel = null;

    public WifiConcurrentStateMonitor(final ContextWrapper contextWrapper, final WiFiStateListner listener) {
        mContextWrapper = contextWrapper;
        mListener = listener;
   }
    public WifiConcurrentStateMonitor(final ContextWrapper contextWrapper) {
        this(contextWrapper, null);
    }

    public void startMonitor() {
        if (!mIsWifiMonitorOn) {
            mP2pManager = (WifiP2pManager)mContextWrapper.getSystemService(Context.WIFI_P2P_SERVICE);
            mChannel = mP2pManager.initialize(mContextWrapper, mContextWrapper.getMainLooper(), null);
            // Asks at once so that a group which already existed before monitoring began still
            // reaches the listener.
            mP2pManager.requestGroupInfo(mChannel, this);
            mWifiStateReceiver = new WifiStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // registerReceiver returns a matching sticky broadcast or null, so an address can be
            // stored now rather than on the next state change.
            saveMacAddress(mContextWrapper.registerReceiver(mWifiStateReceiver, filter));
            mIsWifiMonitorOn = true;
        }
    }
    /**
     * A Wi-Fi Direct address comes from the device extra and is stored only when non-empty; for
     * the two infrastructure actions the address is read from the current connection info, not
     * from the intent.
     */
    private void saveMacAddress(Intent intent) {
        if (null != intent && null != intent.getAction()) {
            String action = intent.getAction();
            String macAddr = null;
            if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                if (null != device) {
                    macAddr = device.deviceAddress;
                }
                if (null != macAddr && macAddr.length() > 0) {
                    DlnaHandoverUtil.saveMacAddress(mContextWrapper, WIFI_MODE_DIRECT, macAddr);
                }
            } else if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action) || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) ){
                WifiManager wifiManager = (WifiManager) mContextWrapper.getSystemService(Context.WIFI_SERVICE);
                if (null != wifiManager) {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    if (null != info) {
                        macAddr = info.getMacAddress();
                        DlnaHandoverUtil.saveMacAddress(mContextWrapper, WIFI_MODE_AP, macAddr);
                    }
                }
            }
        }
    }
    /**
     * mP2pManager and mChannel are kept, so requestGroupInfo still works after stopping; a later
     * startMonitor builds a new channel.
     */
    public void stopMonitor() {
        if (null != mWifiStateReceiver && mIsWifiMonitorOn) {
            mContextWrapper.unregisterReceiver(mWifiStateReceiver);
            mIsWifiMonitorOn = false;
        }
    }

    public boolean isWifiMonitorRunning() {
        return mIsWifiMonitorOn;
    }

    public void requestGroupInfo() {
        if (null != mP2pManager) {
            mP2pManager.requestGroupInfo(mChannel, this);
        }
    }


    /**
     * The group is passed on unchanged, so the listener gets whatever the framework reports,
     * including null when no group exists.
     */
    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        if (null != mListener) {
            mListener.onWiFiDirectConnected(group);
        }
    }

    private class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (null == context || null == intent) {
                return;
            }
            if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                if (null != info) {
                    // A connection is not reported from the intent; it triggers a group query
                    // whose reply reaches the listener asynchronously.
                    if (info.isConnected()) {
                        mP2pManager.requestGroupInfo(mChannel, WifiConcurrentStateMonitor.this);
                    } else if (null != mListener) {
                        mListener.onWiFiDirectDisconnected();
                    }
                }
            } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // The -1 default never equals the disabled state, so an intent without the extra
                // is ignored.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED && null != mListener) {
                    mListener.onWiFiDirectDisconnected();
                }
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(intent.getAction())
                || WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())
                || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())){
                saveMacAddress(intent);
            }
        }
    }

}
