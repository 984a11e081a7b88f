/*
 * Schedules and cancels a one-shot notification alarm. localPushInJava checks its inputs and
 * resolves the title and icon. It then builds a broadcast intent for AlertReceiver that carries
 * every notification field under ParamConstant keys, wraps it in a PendingIntent whose request
 * code is the tag, and sets an RTC alarm for now plus the interval. localPushCancelInJava builds a
 * matching PendingIntent from the same tag to cancel that alarm, then removes any notification
 * already posted under the tag. The nested holder has no state and only supplies the receiver
 * intent and the AlarmManager.
 */
package com.renralia.vcode.localpush;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renralia.util.CheckUtil;
import com.renralia.util.ResourceUtil;
import com.renralia.util.log.Logger;

import java.util.Calendar;
import java.util.TimeZone;

public class AlertSender {
    private static final String TAG = "AlertSender";
    /**
     * Holds one shared instance with no fields; each call builds a new Intent and looks up the
     * AlarmManager from the activity passed in.
     */
    private static class LocalPushSinglton {
        private static final LocalPushSinglton instance = new LocalPushSinglton();
        public static LocalPushSinglton getInstance() {
            return  instance;
        }
        private Intent getLocalPushIntent(Activity activity) {
            return  new Intent(activity, AlertReceiver.class);
        }
        private AlarmManager getAlarmManager(Activity activity) {
            return (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
        }
    }
    /**
     *
     *   イベント通知用api
     *
     *
     * @param activity                 : 発信元activity
     * @param packageName               : 該当パッケージ名
     * @param className                 : コール対象クラス名
     * @param title                     : 通知メッセージタイトル
     * @param smallIconId               : notice_icon
     * @param tickerMessage             : notice_text（上部）
     * @param message                   : notice_text（メッセージ内容）
     * @param intervalMillisecond       : 通知設定のミリ秒
     * @param tag                       : 同種通知内の識別タグ
     * @param timeZoneId                : タイムゾーンID
     * @param isAutoCancel              : タッチキャンセルフラグ
     */
    public void localPushInJava(
        Activity activity,
        String packageName,
        String className,
        String title,
        String smallIconId,
        String tickerMessage,
        String message,
        long intervalMillisecond,
        int tag,
        String timeZoneId,
        boolean isAutoCancel
    ) {
        Logger.debug(TAG,"localPushInJava - start -");
        // A dead activity or an empty package name ends the call before any alarm is touched.
        if (CheckUtil.isDeadActivity(activity)) {
            return;
        }
        // パラメータ検査
        if (CheckUtil.isEmpty(packageName)) {
            return;
        }
        // タイムゾーンを受け取る
        // 文字列版入力のタイムゾーンが無し、入力されたタイムゾーンが不正かの場合
        TimeZone tz;
        // An empty zone id falls back to the device's default time zone.
        if( CheckUtil.isEmpty(timeZoneId) ) {
            // デフォルトのタイムゾーンで取る
            tz = TimeZone.getDefault();
        } else {
            try {
                tz = TimeZone.getTimeZone(timeZoneId);

            } catch (Exception e) {
                // 不正の場合エラーとしておく
                Logger.debug(TAG,"TimeZone=",timeZoneId);
                return;
            }
        }

        // 未定義対策
        if( CheckUtil.isEmpty(title) ) {
            // An empty title is replaced by the app name before it is stored in the intent.
            title = ResourceUtil.getAppNameString(activity);
        }

        // アイコン取得
        Integer iconId = ResourceUtil.getSmallIconID(activity,smallIconId);
        // The icon arrives as a string and is resolved to an int resource id, which is what the
        // receiver reads back; when no id is found, no alarm is set.
        if( iconId == null ) {
            Logger.debug(TAG,"small icon id error");
            return;
        }
        Logger.debug(TAG,"small icon id = "+iconId);

        Calendar calendar = Calendar.getInstance();
        // The trigger time is absolute: with now = 1,000,000 ms and an interval of 60,000, the
        // alarm is set for 1,060,000 ms. setTimeZone afterwards changes only how the calendar
        // presents that instant, not getTimeInMillis, so the zone does not move the firing time.
        calendar.setTimeInMillis(System.currentTimeMillis() + intervalMillisecond);
        calendar.setTimeZone(tz);
        Logger.debug(TAG,"push notice is ",String.valueOf(calendar.getTimeInMillis()));

        // 通知受け取りクラスを呼び出すためにインテントを追加します
        Intent localPushIntent =LocalPushSinglton.getInstance().getLocalPushIntent(activity);
        // PendingIntent matching compares the action, the target class and the request code but
        // ignores extras, which is why the cancel method can find this alarm from the tag alone.
        localPushIntent.setAction(ParamConstant.KEY_ALERT_ACTION);
        localPushIntent.putExtra(ParamConstant.KEY_PACKAGE_NAME, packageName);
        localPushIntent.putExtra(ParamConstant.KEY_CLASS_NAME, className);
        // 通知のタイトルを設定する
        localPushIntent.putExtra(ParamConstant.KEY_TITLE, title);
        // 通知のトグルアイコンを設定する
        localPushIntent.putExtra(ParamConstant.KEY_SMALL_ICON_ID, iconId);
        // 通知のトグルを設定する
        localPushIntent.putExtra(ParamConstant.KEY_TICKER_MESSAGES, tickerMessage);
        // 通知のメッセージを設定する
        localPushIntent.putExtra(ParamConstant.KEY_MESSAGE, message);
        // 通知のタグを設定する
        localPushIntent.putExtra(ParamConstant.KEY_TAG, tag);
        // タッチキャンセルフラグ
        localPushIntent.putExtra(ParamConstant.KEY_AUTO_CANCEL, isAutoCancel);
        PendingIntent sender;
        // FLAG_IMMUTABLE exists from API 23. FLAG_UPDATE_CURRENT replaces the extras of an
        // existing PendingIntent with the same tag, so scheduling a tag again updates its content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sender = PendingIntent.getBroadcast(activity, tag, localPushIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            sender = PendingIntent.getBroadcast(activity, tag, localPushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // アラームをキャンセルします
        LocalPushSinglton.getInstance().getAlarmManager(activity).cancel(sender);
        // アラームをセットします
        LocalPushSinglton.getInstance().getAlarmManager(activity).set(AlarmManager.RTC, calendar.getTimeInMillis(), sender);
        Logger.debug(TAG,"localPushInJava - end -");
    }
    /**
     *  通知キャンセルのapi
     *
     *  int tag          同種通知内の識別タグ
     */
    public void localPushCancelInJava(Activity activity, int tag){
        Logger.debug(TAG,"localPushCancelInJava - start -");
        // アクティベートがなくなる場合、またactivityがファイナルの場合に終了
        if (CheckUtil.isDeadActivity(activity)) {
            return;
        }
        Intent localPushIntent = LocalPushSinglton.getInstance().getLocalPushIntent(activity);
        localPushIntent.setAction(ParamConstant.KEY_ALERT_ACTION);
        localPushIntent.putExtra(ParamConstant.KEY_MESSAGE, "");
        // 通知のタグを設定する
        localPushIntent.putExtra(ParamConstant.KEY_TAG, tag);
        PendingIntent p;
        // The action, the receiver class and the tag as request code identify the alarm to cancel;
        // the extras put above play no part in the match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            p = PendingIntent.getBroadcast(activity, tag, localPushIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            p = PendingIntent.getBroadcast(activity, tag, localPushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        LocalPushSinglton.getInstance().getAlarmManager(activity).cancel(p);
        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the tag, the same id ShowNotification posts with.
        notificationManager.cancel(tag);
        Logger.debug(TAG,"localPushCancelInJava - end -");
    }
}
