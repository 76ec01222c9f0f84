/*
 * Tests the update check that MobpalActivity runs against a stub server. Each launch first
 * publishes a version and an update type; the activity then shows a dialog and either downloads
 * and installs, opens a page, or reports that no update is needed. The test class is also the
 * updater's callback. The helpers alternate short real sleeps with 50 ms advances of the main
 * looper, so background work and its posted results both get to run.
 */
package com.beldelin.platform.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.beldelin.StubServer;
import com.beldelin.mobpal.MobpalActivity;
import com.beldelin.platform.widget.BeldelinDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest implements BeldelinUpdater.Callback {
    MobpalActivity act;
    /**
     * -9 means onComplete has not been called yet; the wait loops poll until it changes.
     */
    int code = -9;
    String msg;

    public void onComplete(int c, String m) {
        code = c;
        msg = m;
    }

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    /**
     * Sends a control request straight to the stub server, outside the code under test.
     */
    static String api(String q) throws Exception {
        return BeldelinUtil.openUrl("http://localhost:18080/?act=" + q, "GET", null, "");
    }

    /**
     * Sleeps so background threads can progress, then runs main looper tasks that fall due within
     * 50 ms.
     */
    static void idle() throws Exception {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    void launch(String version, int type) throws Exception {
        // Publishes this version with a notice and an update type before the activity starts and
        // checks for an update.
        api("app.publish&appid=com.beldelin.mobpal&update_notice=Bug+fixes&force_update=false&version=" + version + "&update_type=" + type);
        // The permission and a mounted external storage let the download write its file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        act = Robolectric.buildActivity(MobpalActivity.class).setup().get();
    }

    /**
     * Returns the latest dialog once it is a showing BeldelinDialog, or whatever dialog is latest
     * after 100 tries.
     */
    static Dialog dialog() throws Exception {
        Dialog d = null;
        for (int i = 0; i < 100 && !(d instanceof BeldelinDialog && d.isShowing()); i++) {
            idle();
            d = ShadowDialog.getLatestDialog();
        }
        return d;
    }

    static void click(Dialog d, String text) {
        ArrayList<View> v = new ArrayList<View>();
        d.getWindow().getDecorView().findViewsWithText(v, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view whose text matches; it throws when no view has that text.
        v.get(0).performClick();
    }

    static Intent started() throws Exception {
        Intent i = null;
        for (int k = 0; k < 200 && i == null; k++) {
            idle();
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return i;
    }

    void waitCode() throws Exception {
        for (int i = 0; i < 200 && code == -9; i++) idle();
    }

    @Test
    public void startShowsUpdateAndConfirmDownloadsAndInstalls() throws Exception {
        launch("1.0.1", 1);
        Dialog d = dialog();
        // Clicking the notice text also proves the notice is shown, since click fails if it is
        // missing.
        click(d, "Bug fixes");
        click(d, "Update");
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The file must hold all 65536 bytes that were served, and a progress dialog with a max of
        // 64, which is 65536 / 1024, must have appeared.
        assertEquals(65536, new File(i.getData().getPath()).length());
        boolean progress = false;
        for (Dialog p : ShadowDialog.getShownDialogs()) progress |= p instanceof ProgressDialog && ((ProgressDialog) p).getMax() == 64;
        assertTrue(progress);
    }

    @Test
    public void pageUpdateNoNewerVersionAndCancel() throws Exception {
        launch("1.0.1", 2);
        click(dialog(), "Update");
        // Update type 2 opens the app page instead of downloading.
        assertTrue(started().getDataString().endsWith("act=app.page&appid=com.beldelin.mobpal"));
        // each request must reach the server, the fourth too, and one after a cancelled dialog
        for (String v : new String[] {"1.0.0", "1.0.1", "1.0.0"}) {
            api("app.publish&appid=com.beldelin.mobpal&version=" + v);
            code = -9;
            Beldelin.requestUpdate(act, this);
            if (v.equals("1.0.1")) click(dialog(), "Cancel");
            waitCode();
            // 1.0.0 gives code 0 with Don't need update, and the cancelled 1.0.1 dialog gives code
            // 1 with Update cancelled.
            assertEquals(v.equals("1.0.1") ? 1 : 0, code);
            assertEquals(v.equals("1.0.1") ? "Update cancelled" : "Don't need update", msg);
        }
    }

    @Test
    public void threeFailuresFallBackToCachedAnswer() throws Exception {
        launch("0.9", 1);
        // Waits until the stored answer mentions 0.9, so a cached answer exists to fall back on.
        for (int i = 0; i < 100 && !act.getSharedPreferences("BeldelinUpdater", 0).getString("resp", "").contains("0.9"); i++) idle();
        // Port 1 makes every request fail.
        BeldelinProxy.getInstance().getMetaData().putString("Beldelin.apiUrl", "http://localhost:1/");
        Beldelin.requestUpdate(act, this);
        for (int i = 0; i < 200 && code == -9; i++) {
            idle();
            // Wakes any updater thread that is sleeping, which cuts short the pauses between
            // failing attempts.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getState() == Thread.State.TIMED_WAITING && Arrays.toString(t.getStackTrace()).contains("BeldelinUpdater")) t.interrupt();
        }
        // Restored before the assert, so later tests reach the stub server even if this one fails.
        BeldelinProxy.getInstance().getMetaData().putString("Beldelin.apiUrl", "http://localhost:18080/");
        assertEquals("Don't need update", msg);
    }
}
