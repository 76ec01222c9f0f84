/*
 * Exercises BeldelinTrackingUtills through a Robolectric MobpalActivity and checks what reaches
 * StubServer, whose stub.records action lists the requests it kept of a kind. The tests cover the
 * ping sent when a new tracker starts, that reportAction only sends while the Beldelin.location
 * meta-data is "th", and what reportError sends for a Google login and for a user name without
 * "@".
 */
package com.beldelin.platform.android.klTracking;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldelin.StubServer;
import com.beldelin.mobpal.MobpalActivity;
import com.beldelin.mobpal.MobpalUtil;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    /**
     * Sleeps in real time so that background threads can finish, then advances the paused main
     * looper's clock by 100 ms, running what falls due in it.
     */
    static void idle() throws Exception {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Polls stub.records up to tries times, with an idle after each poll, and returns the first
     * record whose key field equals value, or null. With 100 tries it can wait about 20 s; with 3,
     * about 0.6 s.
     */
    static JSONObject record(String kind, String key, String value, int tries) throws Exception {
        for (int i = 0; i < tries; i++, idle()) {
            JSONArray r = new JSONObject(BeldelinUtil.openUrl("http://localhost:18080/?act=stub.records&kind=" + kind, "GET", null, ""))
                    .getJSONObject("data").getJSONArray("records");
            for (int j = 0; j < r.length(); j++) {
                if (value.equals(r.getJSONObject(j).optString(key))) return r.getJSONObject(j);
            }
        }
        return null;
    }

    static MobpalActivity launch() {
        return Robolectric.buildActivity(MobpalActivity.class).setup().get();
    }

    @Test
    public void startLooksUpPingsAndReports() throws Exception {
        // a fresh process: no tracker made by an earlier test
        Field f = BeldelinTrackingUtills.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Clearing the static instance makes getInstance build a new tracker for the launched
        // activity, so its start ping is sent again.
        f.set(null, null);
        MobpalActivity activity = launch();
        JSONObject r = record("action", "device_id", BeldelinUtil.getAutoId(activity), 100);
        assertEquals("ping", r.getString("action"));
        assertTrue(r.getString("action_value").matches("[\\d.]+"));
        assertTrue(r.getString("amount").matches("\\d+"));
        assertEquals("127.0.0.1", r.getString("ip"));
        assertEquals("Localhost", r.getString("country"));
        // The record must hold exactly 33 keys, so adding or dropping a reported field fails here.
        assertEquals(33, r.length());
    }

    @Test
    public void reportActionSendsOnlyInTh() throws Exception {
        BeldelinTrackingUtills t = BeldelinTrackingUtills.getInstance(launch());
        // The nanoTime suffix makes the name unique, so records kept from earlier tests or runs
        // cannot match.
        String act = "h6" + System.nanoTime();
        BeldelinProxy.getInstance().getMetaData().putString("Beldelin.location", "my");
        t.reportAction(act + "my", "", "");
        BeldelinProxy.getInstance().getMetaData().putString("Beldelin.location", "th");
        t.reportAction(act, "v", "1");
        assertNotNull(record("action", "action", act, 100));
        // The "my" action goes first but is checked last with only 3 tries: once the later "th"
        // action has arrived, a short wait is enough to show the other was not sent.
        assertNull(record("action", "action", act + "my", 3));
    }

    @Test
    public void reportErrorSendsLoginTypeAndEncryptedDevice() throws Exception {
        MobpalActivity activity = launch();
        MobpalUtil.LoginWithGooglePlay("");
        // Waits up to 100 idles for the first log under the Unity tag before reporting.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++) idle();
        String event = "h6" + System.nanoTime();
        BeldelinTrackingUtills.getInstance(activity).reportError(activity, event, "boom");
        JSONObject r = record("report", "eventName", event, 100);
        assertTrue(r.getString("uname").endsWith("@google"));
        assertEquals(Beldelin.getUname(), r.getString("uname"));
        assertEquals("google", r.getString("loginType"));
        // deviceId is checked only by its length, 172.
        assertEquals(172, r.getString("deviceId").length());
        // a plain user name, with no "@" for the login type
        Field uname = Beldelin.class.getDeclaredField("uname");
        uname.setAccessible(true);
        uname.set(null, "player");
        BeldelinTrackingUtills.getInstance(activity).reportError(activity, event + "p", "boom");
        // getString throws on a missing key, so this also proves loginType is sent, as an empty
        // string.
        assertEquals("", record("report", "eventName", event + "p", 100).getString("loginType"));
    }
}
