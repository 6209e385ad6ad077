/*
 * Forwards handover calls either to a real HandoverManager or to a mock implementing
 * IMockHandoverManager, chosen once in the constructor from a class name. Every public method
 * checks mIsTest and then null-checks the chosen instance. As a result, a manager that failed to
 * be created turns every call into a silent no-op, and getMediaInfo into null.
 * registerHandoverServiceListener is expected before unregisterHandoverServiceListener.
 */
package com.sonyericsson.dlnahandover;

import android.content.Context;
import android.util.Log;

import com.sonyericsson.nfc.handover.HandoverManager;

import java.util.Arrays;

public class HandoverManagerWrapper {

    private static final boolean DEBUG = DlnaHandoverUtil.DEBUG;
    private static final String TAG = "SemcDlnaHandoverAdapter";
    private HandoverManager mManager;
    /**
     * Fixed by the constructor; selects which of mManager and mMockManager is used, while the
     * other stays null.
     */
    private boolean mIsTest;
    private IMockHandoverManager mMockManager;

    /**
     * Mirrors the HandoverManager calls the wrapper forwards, plus init, which the constructor
     * calls with the same arguments the real manager would receive.
     */
    public interface IMockHandoverManager {
        void init(Context context, HandoverManager.HandoverServiceConnection conn);
        void registerHandoverServiceListener(String appName, HandoverManager.HandoverServiceListener listener,
                    HandoverManager.AppCapability capability);
        void unregisterHandoverServiceListener();
        void setCarrierStatus(String carrierType, boolean active);
        void requestAux(int sessionId, String carrierType, byte[] payload);
        HandoverManager.MediaInfo getMediaInfo();
    }

    public HandoverManagerWrapper(Context context, HandoverManager.HandoverServiceConnection conn,
            String clsName) {
        Log.d(TAG, "the managerClassName:" + clsName);
        String defaultClsName = HandoverManager.class.getCanonicalName();
        // Any non-null name other than HandoverManager's canonical name selects the mock path;
        // null or that exact name selects the real manager.
        if (clsName != null && !defaultClsName.equals(clsName)) {
            mIsTest = true;
            try {
                // The class must have a public no-argument constructor and implement
                // IMockHandoverManager. If loading, creating or casting fails, mMockManager stays
                // null; if init itself throws, the created instance is kept.
                mMockManager = (IMockHandoverManager) Class.forName(clsName).newInstance();
                mMockManager.init(context, conn);
            } catch (Exception e) {
                Log.e(TAG, "init HandoverManagerStub error", e);
            }
        } else {
            mIsTest = false;
            try {
                 // An UnsupportedOperationException here leaves mManager null, so the wrapper then
                 // does nothing; other exceptions propagate to the caller.
                 mManager = new HandoverManager(context, conn);
            } catch (UnsupportedOperationException e) {
                Log.e(TAG, "init HandoverManager error", e);
            }
        }
    }

    /**
     * Registers a handover service listener with the active manager.
     *
     * @param appName the application name.
     * @param listener the listener that will receive handover events.
     * @param appCapability the capability of the application.
     */
    public void registerHandoverServiceListener(String appName, HandoverManager.HandoverServiceListener listener,
            HandoverManager.AppCapability appCapability) {
        if (mIsTest) {
            if (mMockManager != null) {
                mMockManager.registerHandoverServiceListener(appName, listener, appCapability);
            }
        } else {
            if (mManager != null) {
                mManager.registerHandoverServiceListener(appName, listener, appCapability);
            }
        }
    }

    /**
     * Unregisters a HandoverServiceListener that has been
     * previously registered using registerHandoverServiceListener.
     */
    public void unregisterHandoverServiceListener() {
        if (mIsTest) {
            if (mMockManager != null) {
                mMockManager.unregisterHandoverServiceListener();
            }
        } else {
            if (mManager != null) {
                mManager.unregisterHandoverServiceListener();
            }
        }
    }

    /**
     * Notify the status of carrier.
     *
     * @param carrierType Type of carrier.
     * @param active whether the carrier is in use.
     */
    public void setCarrierStatus(String carrierType, boolean active) {
        if (DEBUG) {
            Log.d(TAG, "setCarrierStatus/in carrierType:" + carrierType + " isUsed: " + active);
        }
        if (mIsTest) {
            if (mMockManager != null) {
                mMockManager.setCarrierStatus(carrierType, active);
            }
        } else {
            if (mManager != null) {
                mManager.setCarrierStatus(carrierType, active);
            }
        }
    }
    /**
    * request aux.
    *
    * @param sessionId session id.
    * @param carrierType carrier type.
    * @param payload payLoad.
    */
    public void requestAux(int sessionId, String carrierType, byte[] payload) {
        if (DEBUG) {
            // Arrays.toString prints "null" for a null payload, so logging never fails on it.
            Log.d(TAG, "requestAux/in sid:" + sessionId + " type:" + carrierType
                    + " auxPayload:" + Arrays.toString(payload));
        }
        if (mIsTest) {
            if (mMockManager != null) {
                mMockManager.requestAux(sessionId, carrierType, payload);
            }
        } else {
            if (mManager != null) {
                mManager.requestAux(sessionId, carrierType, payload);
            }
        }
    }

    /**
    * get mediaInfo.
    *
    * @return MediaInfo object
    */
    public HandoverManager.MediaInfo getMediaInfo() {
        if (mIsTest) {
            if (mMockManager != null) {
                return mMockManager.getMediaInfo();
            }
        } else {
            if (mManager != null) {
                return mManager.getMediaInfo();
            }
        }
        // Reached when the selected manager is null, so callers must handle a null MediaInfo.
        return null;
    }
}
