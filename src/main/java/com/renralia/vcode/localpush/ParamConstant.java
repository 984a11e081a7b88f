/*
 * Extra keys shared by AlertSender, which writes them, and AlertReceiver, which reads them back;
 * ShowNotification marks its launch intent with KEY_NOTIFICATION. The writer and the reader must
 * use the same key for each field.
 */
package com.renralia.vcode.localpush;

public class ParamConstant {
    /**
     *     key of bundle
     */
    public final static String KEY_ALERT_ACTION = "alertAction";
    public final static String KEY_NOTIFICATION = "notification";
    public final static String KEY_MESSAGE = "message";
    public final static String KEY_TAG = "tag";
    public final static String KEY_PACKAGE_NAME = "packageName";
    public final static String KEY_CLASS_NAME = "className";
    public final static String KEY_TITLE = "title";
    public final static String KEY_SMALL_ICON_ID = "smallIconId";
    public final static String KEY_TICKER_MESSAGES = "tickerMessages";
    public final static String KEY_AUTO_CANCEL = "isAutoCancel";
}
