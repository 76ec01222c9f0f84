/*
 * Receives Firebase Cloud Messaging push messages and turns each one into a notification, a report
 * or an in-app callback. Any message whose "version" data value is not exactly "2" takes a legacy
 * path: its text, href and title go straight to a notification, and only while the static receive
 * flag is true. A version 2 message is copied into a Bundle of tracking fields, saved in
 * preferences under its batch id and reported. It is then passed to the registered callback when
 * the app is in the foreground, or shown as a notification otherwise.
 */
package com.beldelin.platform.android.google;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinNoticeUtil;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinUtil;

public class MessagingService extends FirebaseMessagingService {

    /**
     * Static, so setIsReceiverMsg affects every instance; it gates only the legacy notification
     * path and defaults to showing.
     */
    private static boolean isReceiverMsg =true;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service lifecycle runs onCreate before any message is delivered, so the proxy is set
        // up before onMessageReceived runs.
        BeldelinProxy.getInstance().init(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        BeldelinUtil.logd("beldelinMessagingService","type:"+remoteMessage.getMessageType()+"  From: " + remoteMessage.getFrom()+":Date:"+remoteMessage.getData());
        System.out.println("dfp_push:From: " + remoteMessage.getFrom()+":Date:"+remoteMessage.getData());
        // Stays "" when the key is absent; the ""+ prefix turns a null value into "null", so
        // version is never null here.
        String version = "";
        if(remoteMessage.getData().containsKey("version")){
            version  =  ""+remoteMessage.getData().get("version");
        }
        // Anything but exactly "2", such as "3", "null" or "", takes the legacy path and returns
        // early.
        if(TextUtils.isEmpty(version)||!"2".equals(version)) {
            String msg = remoteMessage.getData().get("text");
            String actionUrl = remoteMessage.getData().get("href");
            String title = remoteMessage.getData().get("title");
            if(isReceiverMsg) {
                BeldelinNoticeUtil.showNotification(this, msg, actionUrl, title, new Bundle());
            }
            return;
        }
        // A missing batch_id becomes the literal string "null", which then serves as the
        // preferences key and the callback id.
        String batchId = ""+remoteMessage.getData().get("batch_id");
        Bundle bundle = new Bundle();
        bundle.putString("status", "1");
        bundle.putString("t", ""+remoteMessage.getData().get("t"));
        bundle.putString("batchId", ""+remoteMessage.getData().get("batch_id"));
        // Unlike t and batchId, sign and is_test are stored as they are and may be null in the
        // Bundle.
        bundle.putString("sign", remoteMessage.getData().get("sign"));
        if(remoteMessage.getData().containsKey("app_event")) {
            bundle.putString("appEvent", remoteMessage.getData().get("app_event"));
        }
        if(remoteMessage.getData().containsKey("ext")) {
            bundle.putString("ext", remoteMessage.getData().get("ext"));
        }
        bundle.putString("isTest", remoteMessage.getData().get("is_test"));
        bundle.putString("deviceId", BeldelinUtil.getLocalAndroidId(this));
        bundle.putString("package",getPackageName());
        bundle.putString("version", "2");
        bundle.putString("pid", Beldelin.getProductId());
        if(remoteMessage.getData().containsKey("attach_path")) {
            bundle.putString("attachPath", remoteMessage.getData().get("attach_path"));
        }
        // Stores the data map's toString under the batch id in "push_data", so a later message
        // with the same batch id overwrites it.
        BeldelinUtil.savePrefs(this, "push_data", batchId,remoteMessage.getData().toString());
        // Runs before the foreground check, so every version 2 message is reported, whether it
        // ends in a callback or a notification.
        BeldelinNoticeUtil.reportMsg(this,bundle);
        String content = remoteMessage.getData().get("body");
        String title = remoteMessage.getData().get("title");
        // In the foreground no notification is shown; with no callback set, the message is only
        // saved and reported.
        if(BeldelinUtil.isRunForeground(this)){
            if(BeldelinNoticeUtil.callback!=null) {
                BeldelinNoticeUtil.callback.onMessageRecived(batchId,bundle.getString("ext"), bundle.getString("appEvent"));
            }
        }else{
            // Passes an empty action url and the full bundle, so this notification carries the
            // tracking fields instead of an href.
            BeldelinNoticeUtil.showNotification(this, content, "", title,bundle);
        }
    }

    /**
     * Affects only later legacy messages; version 2 handling ignores it.
     */
    public static void setIsReceiverMsg(boolean b){
        isReceiverMsg = b;
    }
}
