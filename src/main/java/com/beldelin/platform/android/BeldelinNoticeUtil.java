/*
 * Handles incoming push messages for the SDK. showNotification builds and shows a system
 * notification whose tap opens a link or relaunches the app with the message data. reportMsg posts
 * the same kind of data to the platform's push.report action through Beldelin.asyncRequest. The
 * static callback is where the game is told about messages. The notification counter and the
 * callback are static, so they are shared across all calls in the process.
 */
package com.beldelin.platform.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Remote push messages: the notification, the report to the platform and the game's callback.
 */
public class BeldelinNoticeUtil {
    public interface Callback {
        void onMessageRecived(String batchId, String ext, String appEvent);
    }

    /**
     * Gets version-2 messages that arrive while the app is in the foreground.
     */
    public static Callback callback;

    private static final String CHANNEL = "beldelin_push";
    /**
     * Incremented for each notification and used as both the notification id and the PendingIntent
     * request code, so notifications never replace each other or share intent extras.
     */
    private static int notificationId = 0;

    /**
     * Shows msg under title; a tap opens url when there is one, else the app with the bundle.
     */
    public static void showNotification(Context context, String msg, String url, String title, Bundle bundle) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent;
        if (!TextUtils.isEmpty(url)) {
            // With a url, a tap opens it in whatever app handles ACTION_VIEW for it, and the
            // bundle is not attached.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The bundle is attached to the app's launch intent, so the started activity receives
            // the message data as intent extras.
            intent.putExtras(bundle);
        }
        // NEW_TASK is needed because the context may be a service or the application, not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationId++;
        // Android 12 and later require a mutability flag; immutable suffices because the intent is
        // complete here.
        PendingIntent pi = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels are required from API 26; creating one that already exists again does not
            // reset the user's settings for it.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // The notification uses the app's own launcher icon, and a blank title falls back to the
        // application name.
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(TextUtils.isEmpty(title) ? BeldelinUtil.getApplicationName(context) : title)
                .setContentText(msg)
                .setContentIntent(pi)
                .setAutoCancel(true);
        nm.notify(notificationId, builder.build());
    }

    /**
     * Reports a received message to the platform; the answer is only logged.
     */
    public static void reportMsg(Context context, Bundle bundle) {
        // The bundle's entries are sent as the POST fields, and the result arrives on the UI
        // thread, where it is only logged.
        Beldelin.asyncRequest(Beldelin.apiUrl("push.report"), bundle, "POST", new Beldelin.RequestListener() {
            public void onComplete(String response) {
                BeldelinUtil.logd("BeldelinNoticeUtil", "reportMsg:" + response);
            }

            public void onIOException(IOException e) {
                BeldelinUtil.logd("BeldelinNoticeUtil", "reportMsg failed:" + e);
            }

            public void onFileNotFoundException(FileNotFoundException e) {
                onIOException(e);
            }

            public void onMalformedURLException(MalformedURLException e) {
                onIOException(e);
            }
        });
    }
}
