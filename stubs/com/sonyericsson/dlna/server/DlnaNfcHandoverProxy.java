/*
 * Stand-in for the DLNA app's NFC handover proxy service. That service lives in another app, which
 * no registry serves. It works from what it is given: the UDN is built from the MAC, a media URI
 * is indexed under its last path segment with the path before it as its folder, and starting or
 * stopping the share broadcasts the DMS state the way the DLNA app does. Each call is logged.
 */
package com.sonyericsson.dlna.server;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.sonyericsson.dlnahandover.DlnaHandoverUtil;

import java.util.HashMap;
import java.util.Locale;

public class DlnaNfcHandoverProxy extends IDlnaNfcHandoverProxyService.Stub {

    private static final String TAG = "DlnaNfcHandoverProxy";
    private static final int SERVER_STATE_STOPPED = 0;

    private final Context mContext;
    private final HashMap<String, String> mFolders = new HashMap<String, String>();
    private String mPinCode = null;

    public DlnaNfcHandoverProxy(Context context) {
        mContext = context;
    }

    @Override
    public void setPinCode(String pinCode) {
        Log.d(TAG, "setPinCode: " + pinCode);
        mPinCode = pinCode;
    }

    @Override
    public void startDmsShare() {
        Log.d(TAG, "startDmsShare, PIN: " + mPinCode);
        broadcastState(DlnaHandoverUtil.SERVER_STATE_RUNNING);
    }

    @Override
    public void stopDmsShare() {
        Log.d(TAG, "stopDmsShare");
        broadcastState(SERVER_STATE_STOPPED);
    }

    @Override
    public String getDmsUdn(String macAddress) {
        String udn = "uuid:00000000-0000-0000-0000-"
                + macAddress.replace(":", "").toLowerCase(Locale.US);
        Log.d(TAG, "getDmsUdn: " + macAddress + " -> " + udn);
        return udn;
    }

    @Override
    public String getObjectId(Uri uri) {
        String objectId = uri.getLastPathSegment();
        String path = uri.getPath();
        mFolders.put(objectId, path.substring(0, path.lastIndexOf('/')));
        Log.d(TAG, "getObjectId: " + uri + " -> " + objectId);
        return objectId;
    }

    @Override
    public String getFolderId(String objectId) {
        String folderId = mFolders.get(objectId);
        Log.d(TAG, "getFolderId: " + objectId + " -> " + folderId);
        return folderId;
    }

    private void broadcastState(int state) {
        Intent intent = new Intent(DlnaHandoverUtil.ACTION_STATE_CHANGED);
        intent.putExtra(DlnaHandoverUtil.EXTRA_STATE, state);
        mContext.sendBroadcast(intent);
    }
}
