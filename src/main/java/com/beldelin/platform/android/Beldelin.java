/*
 * Gives the game one static entry point to the platform: manifest settings, the logged-in user and
 * calls to the platform API. Each server call builds a Bundle, often from userParams, and passes
 * it to callApi. callApi posts it through asyncRequest on a worker thread and turns the JSON
 * answer into a (code, msg, data) callback on the UI thread. thirdPartyLogin fills the static
 * session fields that userParams and isLogin read later, so it must succeed before user or pay
 * calls carry a valid uid and token. getOrder then takes the fields set by setPayOrderExt and
 * records the order id from its answer.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.beldelin.platform.android.common.download.BeldelinDownloadManager;
import com.beldelin.platform.android.klTracking.BeldelinTrackingUtills;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static facade of the platform SDK: settings, the logged-in user and the platform server calls.
 * Server calls run on a worker thread; their listeners are called on the UI thread.
 */
public class Beldelin {
    static final String TAG = "Beldelin";

    public interface DialogListener {
        void onComplete(int code, String msg);
    }

    public interface DownloadListener {
        void onChangeStat(int what, String content);
    }

    public interface GetOrderListener {
        void onComplete(int code, String msg, BeldelinDataEntity data);
    }

    public interface LoginListener {
        void onComplete(int code, String msg, BeldelinEntity entity);
    }

    public interface RegistListener {
        void onComplete(int code, String msg, BeldelinEntity entity);
    }

    public interface RequestListener {
        void onComplete(String response);

        void onIOException(IOException e);

        void onFileNotFoundException(FileNotFoundException e);

        void onMalformedURLException(MalformedURLException e);
    }

    /**
     * A cached pool starts a thread when none is idle, so concurrent requests never wait behind
     * one another.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Every listener callback is posted through this handler, so callers may update views
     * directly.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Session state filled by a successful thirdPartyLogin; until then each field is "" or 0 and
     * userParams sends empty uid and token.
     */
    private static String userId = "";
    private static String uname = "";
    private static String token = "";
    private static int indulgeTime = 0;
    /**
     * Package-visible; set from the login answer and cleared only by a successful bindMobilephone.
     */
    static boolean needBindPhone = false;
    /**
     * Holds the very list given to setPayOrderExt, so later changes to that list show up in the
     * next getOrder.
     */
    private static List<String> payOrderExt = new ArrayList<String>();
    /**
     * Replaced by each getOrder answer: the returned order_id on success, "" on any failure.
     */
    private static String partenersOrderId = "";

    /**
     * The SDK's start: settings from the manifest, the tracker, then the self-update check.
     */
    public static void init(Activity activity) {
        // Must run first: every BeldelinConf.getParam reads meta-data through the proxy's context,
        // and before init each setting reads "null".
        BeldelinProxy.getInstance().init(activity);
        BeldelinTrackingUtills.getInstance(activity.getApplicationContext());
        BeldelinUpdater.getInstance().startAutoUpdate(activity);
    }

    public static void requestUpdate(Activity activity, BeldelinUpdater.Callback callback) {
        BeldelinUpdater.getInstance().requestUpdate(activity, callback);
    }

    public static String getLocation() {
        return BeldelinConf.getParam("location");
    }

    public static String getLang() {
        return BeldelinConf.getParam("lang");
    }

    public static String getProductId() {
        return BeldelinConf.getParam("productId");
    }

    public static String getServerId() {
        return BeldelinConf.getParam("serverId");
    }

    public static String getSystemLang(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getSystemLocation(Context context) {
        // Lower-cases with Locale.US so that the result does not depend on the device's default
        // locale, for example "MY" becomes "my".
        return context.getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.US);
    }

    public static boolean isDebug() {
        // Because getParam uses String.valueOf, both a string "true" and a boolean true in the
        // meta-data count; anything else, or no value at all, is false.
        return "true".equals(BeldelinConf.getParam("debugMode"));
    }

    public static boolean isLogin() {
        // The token is the only field that marks a session; it is set only by thirdPartyLogin.
        return !TextUtils.isEmpty(token);
    }

    public static String getUserId() {
        return userId;
    }

    public static String getUname() {
        return uname;
    }

    public static int getIndulgeTime() {
        return indulgeTime;
    }

    public static void getMobileCode(Activity activity, String phone, final DialogListener listener) {
        Bundle params = userParams();
        params.putString("phone", phone);
        // Only the code and message reach the caller; any data in the answer is dropped.
        callApi("user.mobileCode", params, new GetOrderListener() {
            public void onComplete(int code, String msg, BeldelinDataEntity data) {
                listener.onComplete(code, msg);
            }
        });
    }

    public static void bindMobilephone(String phone, String mobileCode, final DialogListener listener) {
        Bundle params = userParams();
        params.putString("phone", phone);
        params.putString("code", mobileCode);
        callApi("user.bindPhone", params, new GetOrderListener() {
            public void onComplete(int code, String msg, BeldelinDataEntity data) {
                // Code 0 is the platform's success retcode; other codes leave the bind-phone flag
                // as it was.
                if (code == 0) {
                    needBindPhone = false;
                }
                listener.onComplete(code, msg);
            }
        });
    }

    /**
     * Logs in on the platform with a third party's identity; thirdAuthenInfo is the JSON that
     * BeldelinUtil.listToJson makes of the party's uid and access_token.
     */
    public static void thirdPartyLogin(Activity activity, String thirdAuthenInfo, final String type, boolean debug,
                                       final RegistListener listener) {
        // Built by hand instead of with userParams, since no uid or token exists before login.
        Bundle params = new Bundle();
        params.putString("type", type);
        params.putString("auth", thirdAuthenInfo);
        params.putString("pid", getProductId());
        params.putString("device_id", BeldelinUtil.getDeviceUuid(activity));
        BeldelinUtil.logd(TAG, "thirdPartyLogin " + type + " debug:" + debug);
        callApi("user.thirdLogin", params, new GetOrderListener() {
            public void onComplete(int code, String msg, BeldelinDataEntity data) {
                BeldelinEntity entity = null;
                if (code == 0) {
                    try {
                        // When the answer has no data, callApi passes "{}", so getString fails and
                        // the catch below turns the reply into code -1.
                        JSONObject user = BeldelinUtil.parseJson(data.getData());
                        userId = user.getString("uid");
                        uname = user.getString("uname");
                        token = user.getString("token");
                        indulgeTime = user.getInt("indulge_time");
                        needBindPhone = user.getBoolean("need_bind_phone");
                        entity = new BeldelinEntity(userId, uname, token);
                        // Picks the success tracking tag: "google" maps to GG_LOGIN, "facebook" to
                        // FB_LOGIN, and any other type to KL_LOGIN.
                        String tag = "google".equals(type) ? BeldelinTrackingUtills.GG_LOGIN
                                : "facebook".equals(type) ? BeldelinTrackingUtills.FB_LOGIN : BeldelinTrackingUtills.KL_LOGIN;
                        BeldelinTrackingUtills tracking = BeldelinTrackingUtills.getInstance(BeldelinProxy.getInstance().context);
                        tracking.reportAction(tracking.getSuccessTag(tag), type, "");
                    } catch (Exception e) {
                        // Missing or mistyped user fields end here: the listener gets -1 and a
                        // null entity even though the server answered 0.
                        code = -1;
                        msg = "bad login answer: " + e.getMessage();
                    }
                }
                listener.onComplete(code, msg, entity);
            }
        });
    }

    public static void facebookAppLogin(final Activity activity, final LoginListener listener) {
        LoginManager.getInstance().logIn(activity, Arrays.asList("public_profile"), new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult result) {
                List<String> auth = new ArrayList<String>();
                // Each entry holds a name, the quote-colon-quote separator and a value, in the
                // form the class comment of thirdPartyLogin describes.
                auth.add("uid\":\"" + result.getAccessToken().getUserId());
                auth.add("access_token\":\"" + result.getAccessToken().getToken());
                thirdPartyLogin(activity, BeldelinUtil.listToJson(auth), "facebook", isDebug(), new RegistListener() {
                    public void onComplete(int code, String msg, BeldelinEntity entity) {
                        listener.onComplete(code, msg, entity);
                    }
                });
            }

            public void onCancel() {
                // -100 and -101 are used only for Facebook cancel and error, which keeps them
                // apart from -1, the code for network and parse failures.
                listener.onComplete(-100, "facebook login cancel", null);
            }

            public void onError(FacebookException e) {
                listener.onComplete(-101, e.toString(), null);
            }
        });
    }

    public static void facebookPublishFeed(Activity activity, String link, final DialogListener listener) {
        ShareDialog dialog = new ShareDialog(activity);
        dialog.registerCallback(new FacebookCallback<ShareResult>() {
            public void onSuccess(ShareResult result) {
                listener.onComplete(0, result.getPostId());
            }

            public void onCancel() {
                listener.onComplete(-100, "share cancel");
            }

            public void onError(FacebookException e) {
                listener.onComplete(-101, e.toString());
            }
        });
        // The callback is registered before show, because the share result is delivered to it
        // rather than returned here.
        dialog.show(new ShareLinkContent.Builder().setContentUrl(Uri.parse(link)).build());
    }

    public static void setPayOrderExt(List<String> ext) {
        payOrderExt = ext;
    }

    public static String getPayInterfaceUrl(String path) {
        // Appends path straight to the API url, unlike apiUrl, which adds "?act=".
        return BeldelinConf.getParam("apiUrl") + path;
    }

    public static String getPartenersOrderId() {
        return partenersOrderId;
    }

    /**
     * Creates a platform order of the given pay type with the fields set by setPayOrderExt.
     */
    public static void getOrder(String type, final GetOrderListener listener) {
        Bundle params = userParams();
        params.putString("type", type);
        params.putString("sid", getServerId());
        params.putString("ext", BeldelinUtil.listToJson(payOrderExt));
        callApi("pay.order", params, new GetOrderListener() {
            public void onComplete(int code, String msg, BeldelinDataEntity data) {
                try {
                    // optString gives "" when the answer lacks order_id, and a data string that
                    // cannot be parsed also leaves "".
                    partenersOrderId = code == 0 ? BeldelinUtil.parseJson(data.getData()).optString("order_id") : "";
                } catch (JSONException e) {
                    partenersOrderId = "";
                }
                listener.onComplete(code, msg, data);
            }
        });
    }

    public static void purchaseClose(final int code, final String msg) {
        BeldelinUtil.logd(TAG, "purchaseClose:" + code + ":" + msg);
        // Posted to the UI thread so store code can call this from any thread; the listener is
        // read when the post runs, and a null listener drops the result.
        uiHandler.post(new Runnable() {
            public void run() {
                DialogListener listener = BeldelinProxy.getInstance().purchaseListener;
                if (listener != null) {
                    listener.onComplete(code, msg);
                }
            }
        });
    }

    public static void purchaseClose(String msg) {
        purchaseClose(-1, msg);
    }

    public static void downloadApk(Activity activity, String version, String url, boolean showConfirmDialog,
                                   DownloadListener listener) {
        BeldelinDownloadManager.getInstance().init(true, showConfirmDialog, true, listener)
                .start(activity, BeldelinUtil.getApplicationName(activity), activity.getPackageName(), version, version, url);
    }

    public static void asyncRequest(final String url, final Bundle params, final String method,
                                    final RequestListener listener) {
        // BeldelinUtil.openUrl blocks, so it runs on a pool thread; only the outcome crosses back
        // to the UI thread.
        executor.execute(new Runnable() {
            public void run() {
                String response = null;
                IOException error = null;
                try {
                    response = BeldelinUtil.openUrl(url, method, params, "");
                } catch (IOException e) {
                    error = e;
                }
                // Copied into final locals so that the inner Runnable can capture them.
                final String result = response;
                final IOException failure = error;
                uiHandler.post(new Runnable() {
                    public void run() {
                        if (failure == null) {
                            listener.onComplete(result);
                        } else if (failure instanceof MalformedURLException) {
                            listener.onMalformedURLException((MalformedURLException) failure);
                        } else if (failure instanceof FileNotFoundException) {
                            listener.onFileNotFoundException((FileNotFoundException) failure);
                        } else {
                            listener.onIOException(failure);
                        }
                    }
                });
            }
        });
    }

    static String apiUrl(String act) {
        // For example, an apiUrl setting of X gives X + "?act=pay.order" for "pay.order"; with no
        // setting the result starts with "null".
        return BeldelinConf.getParam("apiUrl") + "?act=" + act;
    }

    private static Bundle userParams() {
        Bundle params = new Bundle();
        params.putString("uid", userId);
        params.putString("token", token);
        params.putString("pid", getProductId());
        return params;
    }

    /**
     * Posts to the platform API and hands its {"retcode","retmsg","data"} answer on.
     */
    private static void callApi(String act, Bundle params, final GetOrderListener listener) {
        asyncRequest(apiUrl(act), params, "POST", new RequestListener() {
            public void onComplete(String response) {
                JSONObject json;
                try {
                    json = BeldelinUtil.parseJson(response);
                    // Only checks that retcode exists and is an int; a missing or non-numeric
                    // retcode becomes -1 with the raw response in the message.
                    json.getInt("retcode");
                } catch (JSONException e) {
                    listener.onComplete(-1, "bad answer: " + response, null);
                    return;
                }
                JSONObject data = json.optJSONObject("data");
                // A reply such as {"retcode":3,"retmsg":"x"} reaches the listener as (3, "x") with
                // data "{}", so callers can always parse data when the code is 0.
                listener.onComplete(json.optInt("retcode"), json.optString("retmsg"),
                        new BeldelinDataEntity(data == null ? "{}" : data.toString()));
            }

            public void onIOException(IOException e) {
                // Every transport failure, whatever its kind, becomes code -1 with a null data
                // entity.
                listener.onComplete(-1, "network error: " + e.getMessage(), null);
            }

            public void onFileNotFoundException(FileNotFoundException e) {
                onIOException(e);
            }

            public void onMalformedURLException(MalformedURLException e) {
                onIOException(e);
            }
        });
    }
}
