/*
 * Downloads one APK into external storage and keeps its progress in a database row keyed by the
 * download URL, so an interrupted transfer resumes from the bytes already on disk. The constructor
 * checks storage and syncs the row, download() decides between finished, resume and fresh start,
 * and a DownloadThread does the HTTP transfer. The volatile state is shared by the caller's thread
 * and the worker: 0 idle or stopped, 1 running, 2 complete and negative values for failures. Each
 * state change is posted to the Handler as message.what, with the DownloadInfo attached for
 * progress and the URL attached on completion.
 */
package com.beldelin.platform.android.common.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.beldelin.platform.android.BeldelinUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

    private Handler handler;

    private File file;

    private volatile int state = 0;

    private DownloadDBHelper dbHelper;

    private DownloadInfo info;

    private boolean progressVisible = true;

    public Downloader(Context context, String appName,
                      String packageName, String versionCode, String versionName,
                      String downloadUrl,
                      String userId,
                      Handler handler) {

        // 检查文件目录
        String filePath = packageName + "." + versionName;
        // Package "com.a" with version name "1.0" gives "<external
        // storage>/beldelin/download/com.a.1.0.apk", so a new version never overwrites an older
        // file.
        String fullPath = Environment.getExternalStorageDirectory() + "/beldelin/download/" + filePath + ".apk";
        this.file = new File(fullPath);

        this.handler = handler;

        boolean ready = BeldelinUtil.isWrite(context);
        if (ready) {
            if (!this.file.getParentFile().exists()) {
                ready = this.file.getParentFile().mkdirs();
            }
        }

        // On failure dbHelper stays null, which makes every later download() call report -1 again.
        if (!ready) {
            this.state = -1;
            this.handler.sendEmptyMessage(this.state);
            return;
        }

        this.dbHelper = DownloadDBHelper.getInstance(context);
        this.info = this.dbHelper.getInfo(downloadUrl);
        boolean update = false;
        if (this.info == null) {
            this.info = new DownloadInfo(appName,
                    packageName,
                    versionCode,
                    versionName,
                    downloadUrl,
                    0L,
                    0L,
                    0L,
                    userId, 0);
            update = true;
        }
        if (!appName.equals(this.info.getAppName())) {
            this.info.setAppName(appName);
            update = true;
        }

        // The package name is stored trimmed and lower-cased, the form used by lookups made when
        // an install is reported.
        if (!packageName.trim().toLowerCase().equals(this.info.getPackageName())) {
            this.info.setPackageName(packageName.trim().toLowerCase());
            update = true;
        }
        if (!versionCode.equals(this.info.getVersionCode())) {
            this.info.setVersionCode(versionCode);
            update = true;
        }

        if (!versionName.equals(this.info.getVersionName())) {
            this.info.setVersionName(versionName);
            update = true;
        }

        if (!userId.equals(this.info.getUserId())) {
            this.info.setUserId(userId);
            update = true;
        }

        // The row is written only when something changed, so reusing the same arguments causes no
        // database write.
        if (update) this.dbHelper.saveInfo(this.info);

        BeldelinUtil.logd("com.beldelin.platform.android.common.download.Downloader", this.info + " state=" + this.state);
    }

    public int download() {

        if (this.dbHelper == null || this.info == null) {
            this.state = -1;
            this.handler.sendEmptyMessage(this.state);
            return this.state;
        }

        this.progressVisible = true;

        // 检查文件存在
        if (this.file.exists()) {
            // A file whose length equals a known positive total is complete: state 2 is returned
            // without posting a message, and the caller opens the installer itself.
            if (this.file.length() == this.info.getTotalSize() && this.info.getTotalSize() > 0) {
                this.state = 2;
                return this.state;
            } else {
                // The file length, not the saved row, sets the resume point, so bytes written
                // before a crash are neither downloaded again nor skipped.
                this.info.setCompeleteSize(this.file.length());
                this.info.setLastModified(this.file.lastModified());
            }
        } else {
            // With the file gone the row is deleted and all counters reset; the thread saves the
            // row again once it learns the total size.
            this.state = 0;
            this.dbHelper.delete(this.info.getDownloadUrl());
            this.info.setTotalSize(0);
            this.info.setCompeleteSize(0);
            this.info.setLastModified(0);
            this.info.setIsSend(0);
        }

        // A running download (state 1) gets no second thread; the call only posts 1 again, and a
        // stopped or failed one restarts.
        if (this.state <= 0) {
            this.state = 1;
            new DownloadThread().start();
        }

        this.handler.sendEmptyMessage(this.state);
        return this.state;
    }

    public class DownloadThread extends Thread {
        @Override
        public void run() {
            InputStream is = null;
            RandomAccessFile raf = null;
            HttpURLConnection conn = null;
            try {
                // 创建文件
                raf = new RandomAccessFile(Downloader.this.file, "rwd");
                // 下载连接
                URL url = new URL(Downloader.this.info.getDownloadUrl());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                if (Downloader.this.info.getCompeleteSize() < 0) Downloader.this.info.setCompeleteSize(0);
                // An open-ended range asks for everything from the resume point, for example
                // "bytes=1000000-" after one million bytes.
                conn.setRequestProperty("Range", "bytes=" + Downloader.this.info.getCompeleteSize() + "-");
                if (Downloader.this.info.getCompeleteSize() > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // the server ignored the range and sends the whole file: write it from the start
                    raf.setLength(0);
                    Downloader.this.info.setCompeleteSize(0);
                }
                if (Downloader.this.info.getTotalSize() <= 0) {
                    int size = conn.getContentLength();
                    int code = conn.getResponseCode();
                    String ctype = conn.getContentType();
                    // A response counts as a real package only when it is larger than 1 KB and
                    // typed as a binary stream or APK; anything else ends the thread with -4.
                    boolean ok = size > 1024 && code > 0
                            && ("application/octet-stream".equals(ctype) || "application/vnd.android.package-archive".equals(ctype));
                    if (!ok) {
                        Downloader.this.state = -4;
                        Downloader.this.handler.sendEmptyMessage(Downloader.this.state);
                        return;
                    }
                    if (code == 416) size = 0;
                    // Content-Length covers only the requested range, so the total is resume point
                    // plus remainder: 1,000,000 already stored plus 4,000,000 sent gives
                    // 5,000,000.
                    Downloader.this.info.setTotalSize(Downloader.this.info.getCompeleteSize() + size);
                    Downloader.this.dbHelper.saveInfo(Downloader.this.info);
                    BeldelinUtil.logd("com.beldelin.platform.android.common.download.Downloader", "saveInfo=>" + Downloader.this.info + " state=" + Downloader.this.state);
                }
                if (Downloader.this.info.getCompeleteSize() < Downloader.this.info.getTotalSize()) {
                    // 设置读写位置（文件续传断点）
                    raf.seek(Downloader.this.info.getCompeleteSize());
                    is = conn.getInputStream();
                    int len = -1;
                    byte[] buf = new byte[1024 * 4];
                    // The loop also ends when stop() changes the state from 1, checked after each
                    // 4 KB read.
                    while (((len = is.read(buf)) != -1) && Downloader.this.state == 1) {
                        raf.write(buf, 0, len);
                        Downloader.this.info.setCompeleteSize(Downloader.this.file.length());
                        Downloader.this.info.setLastModified(Downloader.this.file.lastModified());
                        // Progress is persisted after every chunk so a resume after a crash starts
                        // at the stored length.
                        Downloader.this.dbHelper.updataInfos(Downloader.this.info.getCompeleteSize(), Downloader.this.info.getLastModified(), Downloader.this.info.getDownloadUrl());
                        if (Downloader.this.progressVisible) {
                            Message message = Message.obtain();
                            message.what = 1;
                            // The same mutable DownloadInfo is sent each time, so the UI thread
                            // reads whatever sizes it holds when the message is handled.
                            message.obj = Downloader.this.info;
                            Downloader.this.handler.sendMessage(message);
                        }
                    }
                }

                if (Downloader.this.info.getCompeleteSize() >= Downloader.this.info.getTotalSize()) {
                    Downloader.this.state = 2;
                    Message msg = Message.obtain();
                    msg.what = Downloader.this.state;
                    msg.obj = Downloader.this.info.getDownloadUrl();
                    Downloader.this.handler.sendMessage(msg);
                } else if (Downloader.this.state == 1) {
                    // the connection ended before the whole file came
                    Downloader.this.state = -2;
                    Downloader.this.handler.sendEmptyMessage(Downloader.this.state);
                }
            } catch (Exception e) {
                e.printStackTrace();

                Downloader.this.state = -2;
                Downloader.this.handler.sendEmptyMessage(Downloader.this.state);
            } finally {
                try {
                    if (is != null) is.close();
                    raf.close();
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();

                    Downloader.this.state = -3;
                    Downloader.this.handler.sendEmptyMessage(Downloader.this.state);
                }
            }
        }
    }

    public File getFile() {
        return this.file;
    }

    /**
     * The worker sees the change on its next loop check because state is volatile; the thread is
     * not interrupted.
     */
    public void stop() {
        this.state = 0;
    }

    /**
     * Reset to true by the next download() call, so resuming a backgrounded download shows
     * progress again.
     */
    public void hide() {
        this.progressVisible = false;
    }
}
