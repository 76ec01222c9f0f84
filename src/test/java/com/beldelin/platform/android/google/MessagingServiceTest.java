/*
 * Feeds RemoteMessage data to MessagingService and checks the notifications it posts, the callback
 * it calls and the report it sends to the stub server. A message without a version field posts a
 * notification whose tap opens its href, unless receiving has been switched off. A version 2
 * message is stored under its batch id. It is posted while the process is cached, but handed to
 * BeldelinNoticeUtil.callback while it is in the foreground.
 */
package com.beldelin.platform.android.google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.beldelin.StubServer;
import com.beldelin.platform.android.BeldelinNoticeUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    /**
     * Created as a field, so each test instance gets its own service.
     */
    MessagingService svc = Robolectric.buildService(MessagingService.class).create().get();
    String[] got = new String[3];

    static RemoteMessage msg(String... kv) {
        Bundle b = new Bundle();
        // Consecutive pairs become keys and values; an odd trailing key runs past the array and
        // throws.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return new RemoteMessage(b);
    }

    List<Notification> posted() {
        return shadowOf((NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getString(Notification.EXTRA_TEXT);
    }

    void setImportance(int importance) {
        RunningAppProcessInfo p = new RunningAppProcessInfo("com.beldelin.mobpal", 1, null);
        p.importance = importance;
        // Makes this the only running process, with the given importance, for the service to read.
        shadowOf((ActivityManager) svc.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(p));
    }

    @Test
    public void legacyMessageNotifiesAndOpensHref() {
        svc.onMessageReceived(msg("title", "Sale", "text", "Half price", "href", "http://localhost:18080/?act=app.page"));
        Notification n = posted().get(0);
        assertEquals("Sale|Half price", title(n));
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://localhost:18080/?act=app.page", i.getDataString());
        // With receiving off, the second message posts nothing. The flag is switched back on
        // before the assert because it is static and would affect other tests.
        MessagingService.setIsReceiverMsg(false);
        svc.onMessageReceived(msg("title", "Off", "text", "off"));
        MessagingService.setIsReceiverMsg(true);
        assertEquals(1, posted().size());
    }

    @Test
    public void version2IsSavedReportedAndDelivered() throws Exception {
        StubServer.start();
        // A batch id unique to this run, so the records query finds this test's report among older
        // ones.
        String id = "b" + System.nanoTime();
        setImportance(RunningAppProcessInfo.IMPORTANCE_CACHED);
        svc.onMessageReceived(msg("version", "2", "batch_id", id, "t", "9", "sign", "s1", "title", "News", "body", "Hello",
                "ext", "e1", "app_event", "ev1", "is_test", "0"));
        // The message is kept in the push_data preferences under its batch id.
        assertTrue(svc.getSharedPreferences("push_data", 0).getString(id, "").contains("body=Hello"));
        assertEquals("News|Hello", title(posted().get(0)));
        setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        BeldelinNoticeUtil.callback = new BeldelinNoticeUtil.Callback() {
            public void onMessageRecived(String batchId, String ext, String appEvent) {
                got = new String[] {batchId, ext, appEvent};
            }
        };
        svc.onMessageReceived(msg("version", "2", "batch_id", id + "f", "ext", "e2", "app_event", "ev2"));
        // Cleared at once, since the callback is static and would reach other tests.
        BeldelinNoticeUtil.callback = null;
        assertArrayEquals(new String[] {id + "f", "e2", "ev2"}, got);
        // The foreground message only called back and posted nothing.
        assertEquals(1, posted().size());
        JSONObject r = null;
        // Polls the stub server for about five seconds, 100 tries of 50 ms, until this batch's
        // report appears.
        for (int k = 0; k < 100 && r == null; k++) {
            Thread.sleep(50);
            JSONArray a = BeldelinUtil.parseJson(BeldelinUtil.openUrl("http://localhost:18080/?act=stub.records&kind=push", "GET", null, ""))
                    .getJSONObject("data").getJSONArray("records");
            for (int j = 0; j < a.length(); j++) if (id.equals(a.getJSONObject(j).optString("batchId"))) r = a.getJSONObject(j);
        }
        // The report must carry the message's t, sign, ext, app event and test flag, plus the
        // package and version, with the expected status 1 and pid 1001.
        assertEquals("1|9|s1|e1|ev1|0|com.beldelin.mobpal|2|1001", r.getString("status") + "|" + r.getString("t") + "|" + r.getString("sign") + "|"
                + r.getString("ext") + "|" + r.getString("appEvent") + "|" + r.getString("isTest") + "|" + r.getString("package") + "|"
                + r.getString("version") + "|" + r.getString("pid"));
    }
}
