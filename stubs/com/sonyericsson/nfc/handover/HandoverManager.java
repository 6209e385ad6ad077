/*
 * Stand-in for the phone's NFC handover framework, which ships in the phone's firmware and no
 * registry serves. It has the members the project calls. A phone has one NFC service, so its state
 * is static: the side that plays the NFC service reaches the registered listener, sets the media
 * on show, and reads the aux payload and the carrier status through the static members below.
 */
package com.sonyericsson.nfc.handover;

import android.content.Context;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.HashMap;

public class HandoverManager {

    private static HandoverServiceListener sListener = null;
    private static String sAppName = null;
    private static AppCapability sCapability = null;
    private static MediaInfo sMediaInfo = null;
    private static byte[] sAuxPayload = null;
    private static final HashMap<String, Boolean> sCarrierStatus = new HashMap<String, Boolean>();

    public interface HandoverServiceConnection {
        void onHandoverServiceConnected();
        void onHandoverServiceDisconnected();
    }

    public interface HandoverServiceListener {
        void onResult(HandoverResult handoverResult);
        void onStatusCheck(String carrierType);
        void onAuxRequest(int session, String carrierType);
        void onAuxCollect(int session, String carrierType, String auxType, byte[] payload);
        void onSnepGetResult(int result, NdefMessage message);
        void onSnepPutResult(int result);
    }

    public static class AppCapability {
        public final String carrierType;
        public final short capability;
        public final String auxType;
        public final byte flags;
        public final Collection<String> mimeTypes;

        private AppCapability(String carrierType, short capability, String auxType, byte flags,
                Collection<String> mimeTypes) {
            this.carrierType = carrierType;
            this.capability = capability;
            this.auxType = auxType;
            this.flags = flags;
            this.mimeTypes = mimeTypes;
        }

        public static AppCapability supportWifiDirect(short capability, String auxType, byte flags,
                Collection<String> mimeTypes) {
            return new AppCapability("Wifi_direct", capability, auxType, flags, mimeTypes);
        }
    }

    public static class HandoverResult {
        public String carrierType;

        public HandoverResult(String carrierType) {
            this.carrierType = carrierType;
        }
    }

    public static class MediaInfo {
        public String mimeType;
        public Uri uri;
        public int seekPosition;
        public int listOffset;
    }

    /**
     * Reports the connection from the main looper, after the constructor has returned.
     */
    public HandoverManager(Context context, final HandoverServiceConnection conn) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                conn.onHandoverServiceConnected();
            }
        });
    }

    public void registerHandoverServiceListener(String appName, HandoverServiceListener listener,
            AppCapability capability) {
        sAppName = appName;
        sListener = listener;
        sCapability = capability;
    }

    public void unregisterHandoverServiceListener() {
        if (sListener == null) {
            throw new IllegalStateException("no listener registered");
        }
        sListener = null;
    }

    public void setCarrierStatus(String carrierType, boolean active) {
        sCarrierStatus.put(carrierType, active);
    }

    public void requestAux(int sessionId, String carrierType, byte[] payload) {
        sAuxPayload = payload;
    }

    public MediaInfo getMediaInfo() {
        return sMediaInfo;
    }

    // The NFC service's side.

    public static HandoverServiceListener getListener() {
        return sListener;
    }

    public static String getAppName() {
        return sAppName;
    }

    public static AppCapability getCapability() {
        return sCapability;
    }

    public static void setMediaInfo(MediaInfo mediaInfo) {
        sMediaInfo = mediaInfo;
    }

    public static byte[] getAuxPayload() {
        return sAuxPayload;
    }

    public static Boolean getCarrierStatus(String carrierType) {
        return sCarrierStatus.get(carrierType);
    }
}
