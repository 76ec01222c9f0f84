/*
 * Runs an app update download from an optional confirmation dialog through a per-URL Downloader to
 * the system package installer, and reports finished installs back to a server. The manager is a
 * singleton: start() stores the Context that the main-thread handler and installApk() later use,
 * so it must run before any Downloader message arrives, and init() should come first to set the
 * dialog and listener options. Each Downloader posts its state to the shared handler, which builds
 * and updates progress dialogs kept in progressDialogs under the download URL, plus one
 * indeterminate dialog under the key "loading". The listener receives numeric codes: 0 start, the
 * Downloader state while loading, 2 finish, 3 setuping, -101 download fail and -102 cancel.
 */
package com.beldelin.platform.android.common.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Window;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.platform.widget.BeldelinDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class BeldelinDownloadManager {

    private static String noticeTitle = "Notice";
    private static String readyMessage = "Ready to download";
    private static String cancelLabel = "Cancel";
    private static String continueLabel = "Continue";
    private static String versionLabel = "Version";
    private static String downloadingLabel = "Downloading";
    private static String fileSizeLabel = "File size";
    private static String cancelDownloadLabel = "Cancel download";
    private static String backgroundLabel = "Running in the background";
    private static String downloadFailedLabel = "Download failed";

    /**
     * Volatile so the double-checked lazy creation in getInstance() publishes a fully built object
     * to other threads.
     */
    private static volatile BeldelinDownloadManager instance;

    private Context context;

    /**
     * Keyed by download URL, so a second start() for the same URL resumes the same Downloader and
     * its running thread instead of creating another.
     */
    Map<String, Downloader> downloaders = new HashMap<String, Downloader>();

    private Map<String, ProgressDialog> progressDialogs = new HashMap<String, ProgressDialog>();

    private boolean cancelable = true;

    private boolean showConfirmDialog = true;

    private boolean backgroundAllowed = true;

    /**
     * Set by start() and cleared by the cancel and background buttons; while false, progress
     * messages still update dialogs but never show them again.
     */
    boolean started;

    Beldelin.DownloadListener listener = null;

    public static BeldelinDownloadManager getInstance() {
        if (instance == null) {
            synchronized (BeldelinDownloadManager.class) {
                if (instance == null) {
                    instance = new BeldelinDownloadManager();
                }
            }
        }

        // The labels are swapped on every call, after the instance exists: "tw" selects
        // Traditional Chinese, any location starting with "cn" selects Simplified Chinese, and any
        // other location leaves the labels as they currently are.
        if ("tw".equals(Beldelin.getLocation())) {
            noticeTitle = "下載提示";
            readyMessage = "準備下載";
            cancelLabel = "取消";
            continueLabel = "繼續";
            versionLabel = "軟件版本";
            downloadingLabel = "正在下載";
            fileSizeLabel = "軟件大小";
            cancelDownloadLabel = "取消下載";
            backgroundLabel = "後台運行";
            downloadFailedLabel = "下載失敗";
        } else if (Beldelin.getLocation().startsWith("cn")) {
            noticeTitle = "下载提示";
            readyMessage = "准备下载";
            cancelLabel = "取消";
            continueLabel = "继续";
            versionLabel = "软件版本";
            downloadingLabel = "正在下载";
            fileSizeLabel = "软件大小";
            cancelDownloadLabel = "取消下载";
            backgroundLabel = "后台运行";
            downloadFailedLabel = "下载失败";
        }

        return instance;
    }

    /**
     * Returns this so callers can chain getInstance().init(...).start(...).
     */
    public BeldelinDownloadManager init(boolean cancelable, boolean showConfirmDialog, boolean backgroundAllowed,
                                      Beldelin.DownloadListener listener) {

        this.cancelable = cancelable;
        this.showConfirmDialog = showConfirmDialog;
        this.backgroundAllowed = backgroundAllowed;
        this.listener = listener;
        return this;
    }

    public void start(final Context context, final String appName,
                      final String packageName, final String versionCode, final String versionName,
                      final String downloadUrl) {

        // Kept for the handler, which builds dialogs, shows toasts and launches the installer with
        // the Context of the most recent start().
        this.context = context;

        this.started = true;
        // Dropping cached dialogs forces them to be rebuilt with the new Context on the next
        // progress message.
        this.progressDialogs.clear();

        Downloader downloader = downloaders.get(downloadUrl);
        if (this.listener != null) {
            this.listener.onChangeStat(0, "start");
        }
        // An existing Downloader skips the confirmation dialog: download() returns 2 when the file
        // on disk already matches the saved total size, and any other state is only reported to
        // the listener.
        if (downloader != null) {
            int state = downloader.download();
            if (state == 2) {
                installApk(downloadUrl);
            } else if (this.listener != null) {
                this.listener.onChangeStat(state, "loading");
            }

            return;
        }

        if (this.showConfirmDialog) {
            BeldelinDialog dialog = new BeldelinDialog(context);
            dialog.setCancelable(false);
            dialog.setTitle(noticeTitle);
            // No separators are added, so appName "Foo" and versionName "1.2" give "Ready to
            // downloadFoo" on the first line and "Version1.2" on the second.
            dialog.setMessage(readyMessage + appName + "\n" + versionLabel + versionName);
            // Without cancel permission the dialog has only Continue, and setCancelable(false)
            // stops back-press dismissal, so the user must proceed.
            if (cancelable) {
                dialog.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (BeldelinDownloadManager.this.listener != null) {
                            BeldelinDownloadManager.this.listener.onChangeStat(-102, "cancel");
                        }
                    }

                });
            }
            dialog.setPositiveButton(continueLabel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    startDownload(context, appName, packageName, versionCode, versionName, downloadUrl);
                }

            });
            dialog.show();
        } else {
            startDownload(context, appName, packageName, versionCode, versionName, downloadUrl);
        }
    }

    private void startDownload(final Context context, final String appName,
                               final String packageName, final String versionCode, final String versionName,
                               final String downloadUrl) {
        // An anonymous user is stored as the empty string, and that value is later sent in the
        // install report.
        String userId = Beldelin.isLogin() ? Beldelin.getUserId() : "";
        Downloader downloader = new Downloader(context, appName,
                packageName,
                versionCode,
                versionName,
                downloadUrl,
                userId,
                handler);
        // Registered before download() runs, so installApk() and the dialog buttons can find it by
        // URL even when the first message arrives at once.
        downloaders.put(downloadUrl, downloader);
        int state = downloader.download();

        if (state == 2) {
            installApk(downloadUrl);
        } else if (this.listener != null) {
            this.listener.onChangeStat(state, "loading");
        }
    }

    /**
     * 通知服务器安装成功
     */
    public static void setupComplete(final Context context, Uri data) {
        // For a package broadcast the Uri is package:<name>, so the scheme-specific part is the
        // bare package name used to look up the saved download row.
        String packageName = data.getSchemeSpecificPart().trim();
        final DownloadDBHelper dbHelper = DownloadDBHelper.getInstance(context);
        final DownloadInfo info = dbHelper.getInfoByPackage(packageName);
        BeldelinUtil.logd("BeldelinDownloadManager", packageName + "=" + info);
        if (info != null)
            if (info.getIsSend() <= 0 && info.getCompeleteSize() >= info.getTotalSize()) {
                Beldelin.asyncRequest("http://install.example/?act=Convert.install"
                        + "&deviceId=" + BeldelinUtil.getDeviceUuid(context)
                        + "&userId=" + info.getUserId()
                        + "&packageName=" + packageName, null, "GET", new Beldelin.RequestListener() {

                    @Override
                    public void onComplete(String response) {
                        info.setIsSend(1);
                        dbHelper.saveInfo(info);
                    }

                    @Override
                    public void onIOException(IOException e) {
                        info.setIsSend(-1);
                        dbHelper.saveInfo(info);
                    }

                    @Override
                    public void onFileNotFoundException(FileNotFoundException e) {
                        info.setIsSend(-2);
                        dbHelper.saveInfo(info);
                    }

                    @Override
                    public void onMalformedURLException(MalformedURLException e) {
                        info.setIsSend(-3);
                        dbHelper.saveInfo(info);
                    }
                });
            }
    }

    /**
     * "finish" is reported before any check, so the listener gets it even when no Downloader or
     * file exists and the installer is never opened.
     */
    private void installApk(String downloadUrl) {
        if (this.listener != null) {
            this.listener.onChangeStat(2, "finish");
        }
        if (downloadUrl == null) return;

        if (!downloaders.containsKey(downloadUrl)) return;

        File file = downloaders.get(downloadUrl).getFile();

        if (!file.exists()) return;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the stored Context may not be an Activity, and starting an activity from
        // a non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
        context.startActivity(intent);

        if (this.listener != null) {
            this.listener.onChangeStat(3, "setuping");
        }
    }

    /**
     * Bound to the main looper because the download thread posts from the background and dialogs
     * may only be touched on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            // A single indeterminate dialog is shared by all downloads and created lazily on the
            // first message of any kind.
            ProgressDialog loadingDialog = BeldelinDownloadManager.this.progressDialogs.get("loading");
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(BeldelinDownloadManager.this.context);
                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                loadingDialog.setMessage("Loading...");
                BeldelinDownloadManager.this.progressDialogs.put("loading", loadingDialog);
            }

            switch (msg.what) {
                // A what=1 message with no payload comes from download() when a thread has just
                // started, so it shows the loading dialog; a payload is the live DownloadInfo
                // written by the worker thread.
                case 1:
                    final DownloadInfo info = (DownloadInfo) msg.obj;
                    if (info != null) {
                        loadingDialog.dismiss();
                        ProgressDialog progressDialog = BeldelinDownloadManager.this.progressDialogs.get(info
                                .getDownloadUrl());
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(BeldelinDownloadManager.this.context);
                            progressDialog.setCancelable(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setTitle(downloadingLabel + " "
                                    + info.getAppName());
                            progressDialog.setProgress(0);
                            // Progress is counted in kilobytes: a 5,242,880-byte file gives max
                            // 5120 and the message "File size5120KB".
                            int totalSize = (int) (info.getTotalSize() / 1024);
                            progressDialog.setMax(totalSize);
                            progressDialog.setMessage(fileSizeLabel + totalSize + "KB");
                            if (BeldelinDownloadManager.this.cancelable) {
                                progressDialog.setButton(cancelDownloadLabel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Downloader downloader = BeldelinDownloadManager.this.downloaders
                                                        .get(info.getDownloadUrl());
                                                if (downloader != null) {
                                                    // stop() sets the Downloader state to 0, so its read
                                                    // loop ends after the current chunk with no failure
                                                    // message; the partial file stays on disk for a
                                                    // later resume.
                                                    downloader.stop();
                                                    BeldelinDownloadManager.this.started = false;
                                                    dialog.dismiss();
                                                    if (BeldelinDownloadManager.this.listener != null) {
                                                        BeldelinDownloadManager.this.listener.onChangeStat(-102, "cancel");
                                                    }
                                                }
                                            }
                                        });
                            }

                            if (BeldelinDownloadManager.this.backgroundAllowed) {
                                progressDialog.setButton2(backgroundLabel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Downloader downloader = BeldelinDownloadManager.this.downloaders
                                                        .get(info.getDownloadUrl());
                                                if (downloader != null) {
                                                    // Only progress messages stop; the transfer
                                                    // continues and still posts what=2 when done, which
                                                    // opens the installer from the background.
                                                    downloader.hide();
                                                    BeldelinDownloadManager.this.started = false;
                                                    dialog.dismiss();
                                                }
                                            }
                                        });
                            }
                            BeldelinDownloadManager.this.progressDialogs.put(info.getDownloadUrl(), progressDialog);
                            if (BeldelinDownloadManager.this.started)
                                progressDialog.show();
                        } else {
                            if (BeldelinDownloadManager.this.started)
                                progressDialog.show();
                            progressDialog.setProgress((int) info.getCompeleteSize() / 1024);
                        }
                        // Once complete the dialog is dismissed and dropped from the cache, so a
                        // later download of the same URL builds a fresh one.
                        if (info.getCompeleteSize() >= info
                                .getTotalSize())
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                BeldelinDownloadManager.this.progressDialogs.remove(info
                                        .getDownloadUrl());
                            }
                    } else {
                        loadingDialog.show();
                    }
                    break;
                case 2:
                    String downloadUrl = (String) msg.obj;
                    if (downloadUrl != null) {
                        BeldelinDownloadManager.this.installApk(downloadUrl);
                    }
                    break;
                // Reached by the negative Downloader states: -1 storage not ready, -2 transfer
                // failed or cut short, -3 stream close failed, -4 response rejected.
                default:
                    if (BeldelinDownloadManager.this.cancelable || BeldelinDownloadManager.this.listener == null) {
                        loadingDialog.dismiss();
                    }

                    BeldelinToastUtil.showMessage(BeldelinDownloadManager.this.context, downloadFailedLabel);
                    if (BeldelinDownloadManager.this.listener != null && msg.what < 0) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        BeldelinDownloadManager.this.listener.onChangeStat(-101, "download fail");
                    }
                    break;
            }
        }
    };
}
