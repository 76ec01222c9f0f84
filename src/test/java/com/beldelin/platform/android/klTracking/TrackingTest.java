package com.beldelin.platform.android.klTracking;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.beldelin.StubServer;
import com.beldelin.mobpal.MobpalActivity;
import com.beldelin.platform.android.BeldelinUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Test
    public void startLooksUpPingsAndReports() throws Exception {
        MobpalActivity activity = Robolectric.buildActivity(MobpalActivity.class).setup().get();
        String records = "";
        for (int i = 0; i < 100 && !records.contains("\"action\":\"ping\""); i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            records = BeldelinUtil.openUrl("http://localhost:18080/?act=stub.records&kind=action", "GET", null, "");
        }
        System.out.println(records);
        assertTrue(records.contains("\"action\":\"ping\""));
    }
}
