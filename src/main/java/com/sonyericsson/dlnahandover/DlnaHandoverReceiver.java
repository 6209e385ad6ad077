/*
 * Starts or stops DlnaHandoverService when the handover status broadcast arrives. The status extra
 * picks which: 1 and 3 start the service, 2 stops it, and any other value is ignored.
 */
package com.sonyericsson.dlnahandover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DlnaHandoverReceiver extends BroadcastReceiver{

    private static final String TAG = "SemcDlnaHandoverAdapter";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "dlnaHandoverReceiver.onReceive(),intent=" + intent);

        if (context == null || intent == null) {
            return;
        }

        String action = intent.getAction();

        final String sActionDhoStateChanged ="com.sonyericsson.nfc.handover.action.HANDOVER_SERVICE_STATUS";
        if (sActionDhoStateChanged.equals(action)){
            Log.d(TAG, "receive intent:" + sActionDhoStateChanged);

            Intent dlnaIntent = new Intent(context,DlnaHandoverService.class);
            dlnaIntent.setAction(sActionDhoStateChanged);
            final String sExtraStatus = "com.sonyericsson.nfc.handover.extra.STATUS";
            final int TYPE_CHECK = 3;
            final int TYPE_STOP =2;
            // If the status extra is missing, this falls back to the stop value, so a bare status
            // broadcast shuts the service down.
            int status = intent.getIntExtra(sExtraStatus, TYPE_STOP);
            final int TYPE_START =1;
            switch (status){
                case TYPE_START:
                case TYPE_CHECK:
                    // Each startService call delivers this intent to onStartCommand again, even
                    // when the service is already running, so a check request re-registers its
                    // listeners.
                    context.startService(dlnaIntent);
                    break;
                case TYPE_STOP:
                    context.stopService(dlnaIntent);
                    break;
                default:
                    break;
            }
        }
    }
}
