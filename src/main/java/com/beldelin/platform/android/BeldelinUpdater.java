/*
 * Checks a remote endpoint for a newer app version and, when one exists, shows a dialog offering
 * the update, either as an in-app APK download or by opening a URL. startAutoUpdate sets the app
 * id, current version and activity, then starts the first check. requestUpdate reuses that setup
 * and adds a callback. requestVersion runs the HTTP call on a pooled thread and makes up to three
 * network attempts with a five-second pause between them, then falls back to the last response
 * cached in shared preferences. handleResponse turns the JSON into either the dialog or a result,
 * and notifyResult delivers the result on the UI thread.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.beldelin.platform.widget.BeldelinDialog;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class BeldelinUpdater {
    static String TAG = "BeldelinUpdater";
    
    /**
     * Single shared instance, so appId, currentVersion and updateShowing carry over between calls,
     * and requestUpdate relies on startAutoUpdate having set appId first.
     */
    static BeldelinUpdater getInstance() {
        return INSTANCE;
    }

    /**
     * Codes used in this class: 0 means no update needed or the URL was opened; 1 means an empty
     * endpoint or an optional update declined; 2 means a request, parse or download failure; -3
     * and -4 mean a forced update was declined or its download failed, just before the process
     * exits.
     */
    public interface Callback {
        void onComplete(int code, String retMsg);
    }

    /**
     * Set to null after its first delivery in notifyResult, and by startAutoUpdate, so automatic
     * checks report to no one.
     */
    private Callback callback;

    private ExecutorService executor;

    /**
     * Network attempts for the current check; each entry point resets it to 0, and once it reaches
     * 3 requestVersion reads the cache instead.
     */
    private int retryCount = 0;

    /**
     * True from the moment the dialog is scheduled until one of its buttons is pressed; while set,
     * requestVersion returns at once and requestUpdate skips the spinner.
     */
    private boolean updateShowing = false;

    private String appId;
    /**
     * Dotted version string compared with last_version; stays empty until startAutoUpdate runs.
     */
    private String currentVersion = "";

    /**
     * Held weakly, so every step returns early once the activity has been collected.
     */
    WeakReference<Activity> activityRef;

    BeldelinLang lang;

    private static final BeldelinUpdater INSTANCE = new BeldelinUpdater();

    private BeldelinUpdater() {
    }


    final void startAutoUpdate(Activity activity) {
        String autoUpdate = BeldelinConf.getParam("autoUpdate");
        // A missing, empty, "null" or "false" setting leaves auto-update off; any other value
        // becomes the app id, and "true" stands for the package name.
        if("null".equals(autoUpdate) || "false".equals(autoUpdate) || TextUtils.isEmpty(autoUpdate)) {
            //nothing
        } else {
            if("true".equals(autoUpdate)) {
                autoUpdate = activity.getPackageName();
            }
            BeldelinUtil.logd(TAG, "autoUpdate:" + autoUpdate);
            appId = autoUpdate;
            retryCount = 0;
            updateShowing = false;
            lang = BeldelinLang.getInstance();
            activityRef = new WeakReference<Activity>(activity);
            currentVersion = BeldelinUtil.getApplicationVersion(activity);
            // Drops any callback left over from an earlier requestUpdate, because automatic checks
            // have no listener.
            this.callback = null;
            requestVersion();
        }
    }

    final void requestUpdate(Activity activity, Callback callback) {
        this.callback = callback;
        retryCount = 0;
        lang = BeldelinLang.getInstance();
        activityRef = new WeakReference<Activity>(activity);

      // appId is only set in startAutoUpdate, so when auto-update is off or has not run, this
      // reports code 0 without making a request.
      if(TextUtils.isEmpty(appId)) {
            notifyResult(0, "Don't need update.");
        } else {
            // If the dialog is already on screen, no spinner is shown and requestVersion returns
            // at once; the existing dialog's buttons then deliver the result to this new callback.
            if(!updateShowing) {
                BeldelinToastUtil.showProgressDialog(activity, "", lang.loading());
            }
            requestVersion();
        }
    }


    private void requestVersion() {
        if(activityRef.get() == null) {
            return;
        }
        if(updateShowing) {
            return;
        }
        // A missing endpoint is reported as code 1 before any attempt or cache lookup.
        if(TextUtils.isEmpty(BeldelinConf.getConf().getUpdateApi().getUrl())) {
            notifyResult(1, "request url is empty.");
            return;
        }
        
        // after three failed requests fall back to the last cached response
        if(retryCount >= 3) {
            try {
                // The cache is written only for responses with retcode 0; a JSONException from the
                // cached text is reported as code 2.
                SharedPreferences sp = activityRef.get().getSharedPreferences(TAG, Activity.MODE_PRIVATE);
                String resp = sp.getString("resp", "");
                handleResponse(resp);
            } catch(JSONException e) {
                BeldelinUtil.logd(TAG, ":JSONException:" + e.getMessage());
                notifyResult(2, ":JSONException:" + e.getMessage());
            }
            return;
        } else {
            // The counter goes up before the request, so counts 1, 2 and 3 go to the network and
            // the next call reads the cache.
            retryCount++;
            if(executor == null) {
                executor = Executors.newCachedThreadPool();
            }
        }

        executor.execute(new Runnable() {
                public void run() {
                    try {
                             // Any exception counts as a failed attempt, including a JSONException
                             // thrown by handleResponse; a non-zero retcode is not an exception
                             // and is not retried.
                             String resp = BeldelinUtil.openUrl(BeldelinConf.getConf().getUpdateApi().getUrl("location,lang,pid") + "&appid=" + appId + "&currentVersion=" + currentVersion, "GET", null, "");
                             handleResponse(resp);
                    } catch (Exception e) {
                        BeldelinUtil.logd(TAG, ":onException:" + e.getMessage());
                        // Waits 5 seconds after the first and second failures only, so the cache
                        // is read right after the third.
                        if(retryCount < 3) {
                            try {
                                Thread.sleep(5000);
                            } catch(InterruptedException iException) {
                            }
                        }
                        requestVersion(); // after the third failure this takes the cached answer
                    }
                }
            });
    }

    /**
     * Every data field is read before the cache write, so a response missing any of the five
     * fields throws and is not cached.
     */
    private void handleResponse(String resp) throws JSONException {
        if(activityRef.get() == null) {
            return;
        }
        JSONObject json = BeldelinUtil.parseJson(resp);
        int retCode = json.getInt("retcode");
        String retMsg = json.getString("retmsg");
        if(retCode == 0) {
            JSONObject data = json.getJSONObject("data");
            final String lastVersion = data.getString("last_version");
            final boolean forceUpdate = data.getBoolean("force_update");
            final int updateType = data.getInt("update_type");
            final String updateUrl = data.getString("update_url");
            final String updateNotice = data.getString("update_notice");

            SharedPreferences sp = activityRef.get().getSharedPreferences(TAG, Activity.MODE_PRIVATE);
            sp.edit().putString("resp", resp).commit();

            // For example, last_version "1.2.10" against current "1.2.9" is newer and opens the
            // dialog; an equal or older version reports code 0.
            if(isNewerVersion(lastVersion, currentVersion)) {
                BeldelinToastUtil.hideProgressDialog();
                if(activityRef.get() == null) {
                    return;
                }
                // The flag is set before posting to the UI thread, so a response that arrives in
                // the meantime cannot open a second dialog.
                if(!updateShowing) {
                    updateShowing = true;
                    activityRef.get().runOnUiThread(new Runnable() {
                            public void run() {
                                BeldelinDialog dlg = new BeldelinDialog(activityRef.get());
                                dlg.setTitle(lang.updateTitle());
                                dlg.setMessage(updateNotice);
                                // The dialog cannot be cancelled, so the two buttons are the only
                                // ways out, and each one clears updateShowing.
                                dlg.setCancelable(false);
                                dlg.setNegativeButton(forceUpdate ? lang.concel() : lang.cancel(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        updateShowing = false;
                                        // Declining a forced update reports -3 and then ends the
                                        // process.
                                        if(forceUpdate) {
                                            notifyResult(-3, lang.updateCancelF());
                                            System.exit(0);
                                        } else {
                                            notifyResult(1, lang.updateCancelF());
                                        }
                                    }
                                });
                                dlg.setPositiveButton(lang.confirm(), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        updateShowing = false;
                                        // update_type 1 downloads the APK in the app; any other
                                        // value opens update_url with an ACTION_VIEW intent.
                                        if(updateType == 1) {
                                            Beldelin.downloadApk(activityRef.get(), lastVersion, updateUrl, false, new Beldelin.DownloadListener() {
                                                    public void onChangeStat(int what, String content) {
                                                        BeldelinUtil.logd(TAG, "downloadApk onChangeStat:" + what+  "|" + content);
                                                        // A state of -101 also opens update_url externally;
                                                        // because it is negative, it is still reported as a
                                                        // failure below.
                                                        if(what == -101) {
                                                            if(activityRef.get() != null) {
                                                                Uri uri = Uri.parse(updateUrl);
                                                                Intent  intent = new Intent(Intent.ACTION_VIEW, uri);
                                                                activityRef.get().startActivity(intent);  
                                                            }
                                                        }

                                                        // Negative states report a download failure;
                                                        // non-negative states are only logged.
                                                        if(what < 0) {
                                                            if(forceUpdate) {
                                                                notifyResult(-4, lang.updateDownloadF());
                                                                System.exit(0);
                                                            } else {
                                                                notifyResult(2, lang.updateDownloadF());
                                                            }
                                                        }
                                                    }
                                                });
                                        } else {
                                            if(activityRef.get() != null) {
                                                Uri uri = Uri.parse(updateUrl);
                                                Intent  intent = new Intent(Intent.ACTION_VIEW, uri);
                                                activityRef.get().startActivity(intent);  
                                            }
                                            // Opening the URL is reported as success with code 0;
                                            // for a forced update, the process then exits.
                                            notifyResult(0, "");
                                            if(forceUpdate) {
                                                System.exit(0);
                                            }
                                        }
                                    }
                                });
                                dlg.show();
                            }
                        });
                }
            } else {
                notifyResult(0, "Don't need update");
            }
        } else {
            notifyResult(2, retMsg);
        }
    }

    /**
     * Compares the dotted numeric parts in order and pads the shorter version with zeros. Example:
     * current "2.0" against last "2.0.1" reaches 0 < 1 in the third part and returns true. An
     * empty latest version, or any part that fails to parse (including the single "" part of an
     * empty current version), returns false.
     */
    private static boolean isNewerVersion(String lastversion, String currentversion) {
        if(lastversion == null || "".equals(lastversion)) {
            return false;
        }
        String[] c_vers = currentversion.split("\\.");
        String[] l_vers = lastversion.split("\\.");
        int length =  c_vers.length;
        if(c_vers.length <= l_vers.length) {
            length = l_vers.length;
        }
        try {
            for(int i = 0; i < length; i++) {
                int c_v = i >= c_vers.length ? 0 : Integer.parseInt(c_vers[i]);
                int l_v = i >= l_vers.length ? 0 : Integer.parseInt(l_vers[i]);

                if(l_v > c_v) {
                    return true;
                } else if(l_v < c_v) {
                    return false;
                }
            }
        } catch(Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Returns without delivering anything if the activity is gone; otherwise, on the UI thread, it
     * hides the spinner, invokes the callback if one is set and clears it, so each callback fires
     * at most once.
     */
    private void notifyResult(final int code, final String retMsg) {

        BeldelinUtil.logd(TAG, "callback:" + code + ":retMsg:" + retMsg + ":" + callback);
        if(activityRef.get() == null) {
            return;
        }
        activityRef.get().runOnUiThread(new Runnable() {
                public void run() {
                    BeldelinToastUtil.hideProgressDialog();
                    if(callback != null){
                        synchronized(callback) {
                            callback.onComplete(code, retMsg);
                            callback = null;
                        } 
                    }
                }
            });
    }
}
