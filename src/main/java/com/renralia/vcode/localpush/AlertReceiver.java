/*
 * Receives the broadcast that AlertSender schedules through AlarmManager, reads the notification
 * fields from the intent's extras, and passes them to ShowNotification.sendNotify, which posts the
 * notification.
 */
package com.renralia.vcode.localpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renralia.util.log.Logger;

public class AlertReceiver extends BroadcastReceiver {
    private static final String TAG = "AlertReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG,"onReceive - start");
        // A missing context or intent ends the broadcast quietly, and nothing is posted.
        if( (context == null) || (intent == null) ) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if( bundle == null ) {
            return;
        }
        // A missing extra becomes "" or 0, which sendNotify treats as a request for its own
        // default, and an empty message means it posts nothing; auto-cancel defaults to true.
        String packageName = bundle.getString(ParamConstant.KEY_PACKAGE_NAME, "");
        String className = bundle.getString(ParamConstant.KEY_CLASS_NAME, "");
        String title = bundle.getString(ParamConstant.KEY_TITLE, "");
        int smallIconId = bundle.getInt(ParamConstant.KEY_SMALL_ICON_ID, 0);
        String tickerMessage = bundle.getString(ParamConstant.KEY_TICKER_MESSAGES, "");
        String message = bundle.getString(ParamConstant.KEY_MESSAGE, "");
        int tag = bundle.getInt(ParamConstant.KEY_TAG, 0);
        boolean isAutoCancel = bundle.getBoolean(ParamConstant.KEY_AUTO_CANCEL, true);
        //  通知
        ShowNotification.sendNotify(context, packageName, className, title, smallIconId, tickerMessage, message, tag, isAutoCancel);
        Logger.debug(TAG,"onReceive - end -");
    }
}
