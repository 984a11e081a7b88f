/*
 * Builds and posts a BigTextStyle notification. sendNotify fills an empty ticker, title, icon or
 * target class with defaults from metadata and resources. It builds an activity launch intent
 * flagged with KEY_NOTIFICATION and wraps it in a PendingIntent keyed by the tag. It posts with
 * the tag as the id, so a later notification with the same tag replaces the earlier one and
 * AlertSender's cancel can remove it. Sound, vibration and lights are turned on only when the
 * VIBRATE permission check passes.
 */
package com.renralia.vcode.localpush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.renralia.util.CheckUtil;
import com.renralia.util.ResourceUtil;
import com.renralia.util.log.Logger;
import com.renralia.vcode.VCoDeDefine;

/**
 * 通知を表示する
 *
 */
public class ShowNotification {
    private static final String TAG = "ShowNotification";

    private ShowNotification() {
    }

    /**
     * BigTextStyleで通知を送る
     * @param packageName
     *            パッケージ名
     * @param className
     *            クラス名
     * @param title
     * 		      タイトル通知メッセージ
     * @param smallIconId
     * 			  小さいアイコンid
     * @param tickerMessage
     * 			  Ticker
     * @param message
     *            インフォメーションメッセージ
     * @param tag
     *            同種通知内の識別タグ
     */
    public static void sendNotify(Context context, String packageName, String className, String title
            , int smallIconId, String tickerMessage, String message, int tag, boolean isAutoCancel) {
        Logger.debug(TAG,"sendNotify BigTextStyle -- start");

        // An empty message posts nothing, so a broadcast whose message extra is "" produces no
        // notification.
        if (CheckUtil.isEmpty(message)) {
            return;
        }

        // アプリ起動時のインテントを生成
        Intent intent = new Intent();
        // With no package name the intent starts empty; otherwise it starts from that package's
        // launch intent. Either way, the component is then set to a class in this context's
        // package.
        if (CheckUtil.isEmpty(packageName)) {
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        }
        if (CheckUtil.isEmpty(className)) {
            // An empty class name is replaced by the value loadMetaData returns for the
            // return-activity key, with VCoDeDefine.RETURN_ACTIVITY passed as the fallback.
            intent.setClassName(context, ResourceUtil.loadMetaData(context,VCoDeDefine.RETURN_ACTIVITY_KEY,VCoDeDefine.RETURN_ACTIVITY));
        } else {
            intent.setClassName(context, className);
        }
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launched activity can read this extra as true to tell that it was opened from a
        // notification.
        intent.putExtra(ParamConstant.KEY_NOTIFICATION, true);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Using the tag as the request code keeps each tag's content intent separate, and
            // FLAG_UPDATE_CURRENT refreshes its extras when the same tag is used again.
            pendingIntent = PendingIntent.getActivity(context, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // "general_1" is the channel id; on Android 8 and later, a channel with this id must
        // already exist for the notification to be shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"general_1");
        builder.setContentIntent(pendingIntent);

        // 通知のトグルを設定する notice_text(上部)
        if (CheckUtil.isEmpty(tickerMessage)) {
            tickerMessage = ResourceUtil.loadMetaData(context, VCoDeDefine.NOTIFICATION_MESSAGE_KEY,VCoDeDefine.NOTIFICATION_MESSAGE);  // デフォルトの文字列がここ
        }
        Logger.debug(TAG,"Ticker :"+tickerMessage);
        builder.setTicker(tickerMessage);

        // 通知のタイトル
        if (CheckUtil.isEmpty(title)) {
            title = ResourceUtil.getAppNameString(context);
        }
        Logger.debug(TAG,"Title :"+title);
        builder.setContentTitle(title);

        // 通知のメッセージ
        Logger.debug(TAG,"Message :"+message);
        builder.setContentText(message);

        // 通知のトグルアイコン notice_icon コール対象のアプリアイコンを使う
        Logger.debug(TAG,"iconId(Before) :"+smallIconId);

        // An icon id of 0 means none was sent, so the app_icon resource is looked up instead; the
        // resulting id is decoded below as the large icon bitmap.
        if (smallIconId == 0) {
            smallIconId = ResourceUtil.getSmallIconID(context, "app_icon");

        }
        Logger.debug(TAG,"iconId(After)  :"+smallIconId);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), smallIconId);

        builder.setColor(ContextCompat.getColor(context, ResourceUtil.getColorID(context,"notice_icon_background")));
        // From Lollipop on, the status-bar icon is always the push_icon resource and the passed id
        // serves only as the large icon; older versions use the passed id for both.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(ResourceUtil.getSmallIconID(context,"push_icon"));
        } else {
            builder.setSmallIcon(smallIconId);
        }

        builder.setLargeIcon(icon);


        // 通知を受け取った場合に実施されること
        builder.setWhen(System.currentTimeMillis());
        // android.permission.VIBRATE が許可されている場合のみ音・振動・ライトを設定する
        if(isPermissionGranted(context,"android.permission.VIBRATE")) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        }
        builder.setAutoCancel(isAutoCancel);

        // The style is attached to the builder, so style.build() produces the whole notification,
        // expanding to show the full message and title.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
        style.bigText(message);
        style.setBigContentTitle(title);

        // インフォメーションメッセージを表示
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the tag as the id replaces any notification already shown with the same
        // tag.
        manager.notify(tag, style.build());
        Logger.debug(TAG,"sendNotify BigTextStyle -- end");
    }

    /**
     * Returns true only when PermissionChecker reports PERMISSION_GRANTED; any exception thrown
     * during the check counts as not granted.
     */
    private static boolean isPermissionGranted(Context context, String permission) {
        try {
            if (PermissionChecker.checkSelfPermission(context,permission) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG,"is not granted:"+ permission);
                return false;
            } else {
                Logger.debug(TAG,"is granted:"+ permission);
                return true;
            }
        }catch (Exception e){
            Logger.debug(TAG,"is permission granted exception:"+ e.getCause().toString());
            return false;
        }
    }

}
