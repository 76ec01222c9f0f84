/*
 * Tests WeiboControl running inside BeldelinActivityUtil.HostActivity. Before each test, start
 * launches MobpalActivity, starts the control with a listener that stores the result code and
 * entity in fields, builds the host from the intent that was started, and keeps the SSO request
 * the host made. The tests answer that request: OK with a uid and token gives code 0 and
 * uid@sinaweibo and finishes the host; a cancel after a rotation gives -100 and no user.
 */
package com.beldelin.platform.android.weibo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import com.beldelin.StubServer;
import com.beldelin.mobpal.MobpalActivity;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinEntity;
import com.beldelin.platform.android.common.BeldelinActivityUtil;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WeiboControlTest {
    /**
     * Stays null until the listener runs; the login test waits on it.
     */
    Integer code;
    BeldelinEntity user;
    ActivityController<BeldelinActivityUtil.HostActivity> controller;
    Activity host;
    Intent sso;

    @Before
    public void start() throws Exception {
        StubServer.start();
        MobpalActivity a = Robolectric.buildActivity(MobpalActivity.class).setup().get();
        BeldelinActivityUtil.start(a, new WeiboControl(new Beldelin.LoginListener() {
            public void onComplete(int c, String msg, BeldelinEntity entity) {
                code = c;
                user = entity;
            }
        }));
        Intent started = shadowOf(a.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(BeldelinActivityUtil.HostActivity.class, started).setup();
        host = controller.get();
        ShadowActivity.IntentForResult r = shadowOf(host).getNextStartedActivityForResult();
        // The host must have opened the SSO screen during its own setup, with SsoHandler's request
        // code.
        assertEquals(SsoHandler.REQUEST_CODE, r.requestCode);
        sso = r.intent;
    }

    @Test
    public void ssoLogsInThroughPlatform() throws Exception {
        // The uid is unique per run, and the expected user name is built from it.
        String uid = "w" + System.nanoTime();
        shadowOf(host).receiveResult(sso, Activity.RESULT_OK, new Intent().putExtra("uid", uid)
                .putExtra("access_token", "tok").putExtra("expires_in", "3600"));
        // Waits up to 100 rounds of 100 ms sleep plus looper idle, since the login result goes
        // through the server before the listener runs.
        for (int i = 0; i < 100 && code == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(0, (int) code);
        assertEquals(uid + "@sinaweibo", user.getUname());
        assertTrue(host.isFinishing());
    }

    @Test
    public void cancelledSsoAfterRotationGivesMinus100() {
        // a rotation while the SSO screen is up keeps the host and its control
        Configuration landscape = new Configuration(host.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        host = controller.configurationChange(landscape).get();
        shadowOf(host).receiveResult(sso, Activity.RESULT_CANCELED, null);
        // No wait precedes these checks, so the cancel must reach the listener while receiveResult
        // runs.
        assertEquals(-100, (int) code);
        assertNull(user);
    }
}
