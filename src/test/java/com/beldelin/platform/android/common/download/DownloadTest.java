/*
 * Tests the APK downloader against a stub server. downloadApk saves the file and starts an install
 * intent; download waits for that intent and returns the saved file. The downloaders of the shared
 * manager are cleared before each test, so earlier runs cannot answer. Other tests cover resuming
 * a partly written file, a host that ignores Range after breaking off, and reporting an install
 * once through the package-added receiver.
 */
package com.beldelin.platform.android.common.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.beldelin.StubServer;
import com.beldelin.mobpal.MobpalActivity;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final String URL = "http://localhost:18080/?act=app.apk&appid=com.beldelin.mobpal&version=1.0.3";
    Application app = RuntimeEnvironment.getApplication();
    MobpalActivity act;

    static String api(String q) throws Exception {
        return BeldelinUtil.openUrl("http://localhost:18080/?act=" + q, "GET", null, "");
    }

    static void idle() throws Exception {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Before
    public void start() throws Exception {
        StubServer.start();
        api("app.publish&appid=com.beldelin.mobpal&version=1.0.3");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        act = Robolectric.buildActivity(MobpalActivity.class).setup().get();
        // The manager is a singleton, so a URL finished in another test would otherwise be
        // answered by its old downloader.
        BeldelinDownloadManager.getInstance().downloaders.clear();
    }

    File download() throws Exception {
        return download("1.0.3", URL);
    }

    File download(String version, String url) throws Exception {
        Beldelin.downloadApk(act, version, url, false, null);
        Intent i = null;
        // Skips started activities that have no MIME type and returns the first install intent;
        // after 200 tries the intent is null and getData throws.
        for (int k = 0; k < 200 && (i == null || i.getType() == null); k++) {
            idle();
            i = shadowOf(app).getNextStartedActivity();
        }
        return new File(i.getData().getPath());
    }

    /** An APK host that ignores Range, and whose first answer breaks off after cut bytes. */
    static String host(final byte[] apk, final int cut) throws Exception {
        // Port 0 lets the system pick a free port.
        final ServerSocket server = new ServerSocket(0);
        Thread t = new Thread() {
            public void run() {
                // n counts connections. Only the first is cut off after cut bytes, while its
                // header still promises the full length; every later one sends the whole body.
                for (int n = 0; ; n++) {
                    try (Socket c = server.accept()) {
                        BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        // Reads and discards the request headers, including any Range, up to the
                        // blank line.
                        while (!r.readLine().isEmpty()) {
                        }
                        OutputStream o = c.getOutputStream();
                        o.write(("HTTP/1.1 200 OK\r\nContent-Type: application/vnd.android.package-archive\r\nContent-Length: "
                                + apk.length + "\r\nConnection: close\r\n\r\n").getBytes());
                        o.write(apk, 0, n == 0 ? cut : apk.length);
                    } catch (Exception e) {
                        // Any socket error, a closed server included, ends the thread.
                        return;
                    }
                }
            }
        };
        // A daemon thread does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return "http://localhost:" + server.getLocalPort() + "/app.apk";
    }

    void added() throws Exception {
        Intent i = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.beldelin.mobpal"));
        List<ResolveInfo> rs = app.getPackageManager().queryBroadcastReceivers(i, 0);
        assertEquals(1, rs.size());
        ((BroadcastReceiver) Class.forName(rs.get(0).activityInfo.name).newInstance()).onReceive(app, i);
    }

    int installs() throws Exception {
        // Splitting on the package name gives one more part than its number of occurrences, so
        // only the change between two calls is meaningful.
        return api("stub.records&kind=install").split("com.beldelin.mobpal").length;
    }

    @Test
    public void downloadResumesAfterRestart() throws Exception {
        File f = download();
        byte[] all = Files.readAllBytes(f.toPath());
        RandomAccessFile r = new RandomAccessFile(f, "rw");
        // Cuts the file to 40000 bytes and overwrites them with zeros. If the second download
        // resumes at byte 40000, the zeros stay and bytes 40000 to 65536 match the first download.
        r.setLength(40000);
        r.write(new byte[40000]);
        r.close();
        BeldelinDownloadManager.getInstance().downloaders.clear();
        download();
        byte[] now = Files.readAllBytes(f.toPath());
        assertArrayEquals(new byte[40000], Arrays.copyOf(now, 40000));
        assertArrayEquals(Arrays.copyOfRange(all, 40000, 65536), Arrays.copyOfRange(now, 40000, 65536));
    }

    @Test
    public void brokenOffDownloadFailsThenRestartsWhereRangeIsIgnored() throws Exception {
        byte[] apk = new byte[50000];
        // A seeded random body makes a wrong offset show as differing bytes.
        new Random(7).nextBytes(apk);
        String url = host(apk, 30000);
        Beldelin.downloadApk(act, "1.0.7", url, false, null);
        // The first connection stops at 30000 of 50000 bytes, so the download fails with a toast.
        for (int k = 0; k < 100 && ShadowToast.getLatestToast() == null; k++) idle();
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        // The retry gets a full 200 answer, not a partial one, so the file must equal the APK
        // exactly, with nothing from the broken first try in front of it.
        assertArrayEquals(apk, Files.readAllBytes(download("1.0.7", url).toPath()));
    }

    @Test
    public void installIsReportedOnce() throws Exception {
        download();
        int before = installs();
        added();
        // Waits until the record for this URL is marked as sent before the second broadcast.
        for (int k = 0; k < 100 && DownloadDBHelper.getInstance(app).getInfo(URL).getIsSend() != 1; k++) idle();
        added();
        for (int k = 0; k < 10; k++) idle();
        // The flag stays at 1 and the server recorded exactly one new install.
        assertEquals(1, DownloadDBHelper.getInstance(app).getInfo(URL).getIsSend());
        assertEquals(before + 1, installs());
    }
}
