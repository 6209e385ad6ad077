/*
 * Stand-in: the binder interface of the DLNA app's NFC handover proxy service, with the calls that
 * DlnaHandoverService makes. The DLNA app is another app, which no registry serves.
 */
package com.sonyericsson.dlna.server;

import android.net.Uri;

interface IDlnaNfcHandoverProxyService {
    void setPinCode(String pinCode);
    void startDmsShare();
    void stopDmsShare();
    String getDmsUdn(String macAddress);
    String getObjectId(in Uri uri);
    String getFolderId(String objectId);
}
