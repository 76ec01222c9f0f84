/*
 * Drives ImgUploader through the host activity it starts. start launches HostActivity, which asks
 * for storage permission with request code 1002. pick grants that permission, answers the picker
 * started with code 1001, and waits for onComplete to set result. The tests cover an upload to the
 * stub server, a media query with no row, a path that cannot be read, and a refused permission,
 * each judged by the JSON passed to onComplete.
 */
package com.beldelin.platform.android.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.beldelin.StubServer;
import com.beldelin.mobpal.MobpalActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImgUploaderTest {
    /**
     * Set by onComplete and null until then; pick polls on it.
     */
    String result;
    Activity host;
    ShadowActivity.PermissionsRequest asked;

    @Before
    public void start() throws Exception {
        StubServer.start();
        MobpalActivity a = Robolectric.buildActivity(MobpalActivity.class).setup().get();
        BeldelinActivityUtil.start(a, new ImgUploader("http://localhost:18080/?act=file.upload") {
            public void onComplete(String json) {
                result = json;
            }
        });
        // The test builds HostActivity from the very intent that start launched.
        Intent started = shadowOf(a.getApplication()).getNextStartedActivity();
        host = Robolectric.buildActivity(BeldelinActivityUtil.HostActivity.class, started).setup().get();
        asked = shadowOf(host).getLastRequestedPermission();
        assertEquals(1002, asked.requestCode);
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", asked.requestedPermissions[0]);
    }

    /** Grants the permission, then the user picks a picture whose media row holds these columns. */
    void pick(Object... row) throws Exception {
        // The uri ends with the row length, which keeps each cursor at its own address.
        Uri uri = Uri.parse("content://pics/" + row.length);
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        // With no values the cursor has no rows.
        cursor.setResults(row.length == 0 ? new Object[0][] : new Object[][] {row});
        shadowOf(host.getContentResolver()).setCursor(uri, cursor);
        host.onRequestPermissionsResult(1002, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1001, pick.requestCode);
        // Returns the uri as the user's choice; the uploader then reads its DATA column from the
        // cursor.
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Polls up to 100 times, sleeping 100 ms and running 100 ms of main looper work each time,
        // about ten seconds in all.
        for (int i = 0; i < 100 && result == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void picksAndUploads() throws Exception {
        File pic = File.createTempFile("pic", ".png");
        Files.write(pic.toPath(), new byte[300]);
        pick(pic.getPath());
        // The stub server answers with the uploaded file's name and its size of 300 bytes.
        assertEquals("{\"retcode\":0,\"retmsg\":\"ok\",\"data\":{\"name\":\"" + pic.getName() + "\",\"size\":300}}", result);
        assertTrue(host.isFinishing());
    }

    @Test
    public void pickWithoutMediaRowGivesMinus3() throws Exception {
        pick();
        // Error results use unquoted keys, so they are checked by prefix instead of parsed.
        assertTrue(result.startsWith("{retcode:-3,"));
        assertTrue(host.isFinishing());
    }

    @Test
    public void failedUploadGivesJsonWithTheMessage() throws Exception {
        // The path holds quotes and a newline, so the error JSON must escape them or it will not
        // parse.
        pick("/no/such/\"pic\"\n.png");
        JSONObject r = new JSONObject(result);
        assertEquals(-10, r.getInt("retcode"));
        assertTrue(r.getString("errmsg").startsWith("/no/such/\"pic\"\n.png"));
    }

    @Test
    public void refusedPermissionGivesMinus2() {
        // A denial reports -2 without any picker being started.
        host.onRequestPermissionsResult(1002, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(result.startsWith("{retcode:-2,"));
        assertTrue(host.isFinishing());
    }
}
