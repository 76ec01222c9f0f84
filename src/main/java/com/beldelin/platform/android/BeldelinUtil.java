/*
 * Static helpers for the SDK: building and parsing JSON, a blocking HTTP request, facts about the
 * app and device read from the Android framework, SharedPreferences storage, an MD5 hex digest and
 * RSA encryption. The only state they touch is preferences: the "beldelin" file that getAutoId
 * reads and writes, and any file named in savePrefs. Several helpers turn failure into an empty
 * string, null or 0 rather than throwing (getApplicationVersion, getMetadata, md5, getLocalIpV6,
 * encryptByPublic, parseInt). openUrl and parseJson pass their exceptions on to the caller.
 */
package com.beldelin.platform.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class BeldelinUtil {
    public static final String RSA_PUBLICK_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCv+l/8XcXI7AXyCn0UOCCegHGh3fAjDy8X8sAgu9GFQ70cEc1d1xCGW4TKeTJnr0NX+gGS12P49+Eu9idI0+9ov0Ylln0vNkDnPvz9ge+zJIbWDJ5X0EtaMDKAsIBxP7pJcBvRTjQvgNQv81bnJVOy8hexPCat+yEMd4R1UnjfRQIDAQAB";
    /**
     * Name of the preferences file that getAutoId uses; savePrefs takes its file name from the
     * caller instead.
     */
    private static final String PREFS = "beldelin";

    public static void logd(String tag, String msg) {
        // String.valueOf turns a null msg into the text "null" before it reaches Log.d.
        Log.d(tag, String.valueOf(msg));
    }

    public static JSONObject parseJson(String json) throws JSONException {
        return new JSONObject(json);
    }

    /**
     * Joins key":"value fragments into a JSON object: ["uid\":\"1"] gives {"uid":"1"}.
     */
    public static String listToJson(List<String> list) {
        // A null or empty list gives the empty object "{}".
        if (list == null || list.isEmpty()) {
            return "{}";
        }
        // The fragments must already carry the inner quotes, and nothing is escaped, so a quote in
        // a value ends up raw in the output: ["a\":\"1","b\":\"2"] gives {"a":"1","b":"2"}.
        return "{\"" + android.text.TextUtils.join("\",\"", list) + "\"}";
    }

    /**
     * Sends params form-encoded (in the query for GET, in the body otherwise), or postData as the
     * body when it is not empty, and returns the answer's body.
     */
    public static String openUrl(String url, String method, Bundle params, String postData) throws IOException {
        // Builds k=v&k2=v2 in the Bundle's key-set order, URL-encoding both sides as UTF-8; a null
        // value is sent as the text "null".
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
            }
        }
        if ("GET".equals(method) && query.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are in milliseconds: 15 s to connect and 30 s between reads.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod(method);
        // Every method other than GET sends a body as form data; a non-empty postData replaces the
        // encoded params entirely, so the params are dropped in that case.
        if (!"GET".equals(method)) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            os.write((postData == null || postData.isEmpty() ? query.toString() : postData).getBytes("UTF-8"));
            os.close();
        }
        // HttpURLConnection throws an IOException here for an error status such as 404, so the
        // caller never sees an error body. The whole call blocks, so Android does not allow it on
        // the main thread.
        InputStream is = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = is.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        is.close();
        conn.disconnect();
        // The body is decoded as UTF-8 whatever charset the response declares.
        return out.toString("UTF-8");
    }

    public static boolean isBindingPhoneForGame() {
        // Reads a static flag kept in Beldelin; this method does not set it.
        return Beldelin.needBindPhone;
    }

    public static String getApplicationVersion(Context context) {
        try {
            // Gives "" when the package manager cannot find this app's own package.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getApplicationName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * True when external storage is mounted and the app may write to it.
     */
    public static boolean isWrite(Context context) {
        // Both must hold: storage mounted and the write permission granted to this process's own
        // pid and uid.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", Process.myPid(),
                Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getLocalAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceUuid(Context context) {
        // nameUUIDFromBytes makes a name-based (MD5) UUID, so the same Android id always yields
        // the same UUID; a null id is hashed as the text "null".
        return UUID.nameUUIDFromBytes(String.valueOf(getLocalAndroidId(context)).getBytes()).toString();
    }

    /**
     * A random id made on first use and kept in the app's preferences.
     */
    public static String getAutoId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = sp.getString("auto_id", "");
        // commit writes synchronously, so the new id is on disk before it is returned and later
        // calls read it back instead of making another.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("auto_id", id).commit();
        }
        return id;
    }

    public static void savePrefs(Context context, String name, String key, String value) {
        // commit blocks until the value is written.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static boolean isRunForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null process list is treated as empty, so the result is false.
        for (ActivityManager.RunningAppProcessInfo info : processes == null
                ? Collections.<ActivityManager.RunningAppProcessInfo>emptyList() : processes) {
            // Only the process named exactly like the package counts, and the first match decides
            // the result.
            if (info.processName.equals(context.getPackageName())) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static String getMetadata(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A value of any type is turned into text, for example integer meta-data 5 gives "5";
            // a missing key or missing metaData gives null.
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // b & 0xff keeps negative bytes positive, so byte -1 prints as "ff"; the result is
                // 32 lowercase hex digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, including a null text, gives "".
            return "";
        }
    }

    public static String getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Gives "" when there is no Wi-Fi service or no connection info; otherwise it returns
        // whatever the system reports.
        return wifi == null || wifi.getConnectionInfo() == null ? "" : wifi.getConnectionInfo().getMacAddress();
    }

    public static String getLocalIpV6() {
        try {
            // Returns the first IPv6 address, in enumeration order, that is neither loopback nor
            // link-local; an exception, such as a null interface list, is logged and gives "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet6Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            logd("BeldelinUtil", "getLocalIpV6:" + e.getMessage());
        }
        return "";
    }

    /**
     * RSA-encrypts data with the given X.509 public key (Base64) and returns the result in Base64.
     */
    public static String encryptByPublic(String data, String publicKey) {
        try {
            // With PKCS#1 v1.5 padding the plaintext may be at most the key size in bytes minus
            // 11, for example 117 bytes for a 1024-bit key; longer data throws and gives "".
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The key is Base64 of an X.509 SubjectPublicKeyInfo; Base64.DEFAULT also accepts line
            // breaks in it.
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            // NO_WRAP keeps the Base64 result on a single line.
            return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            logd("BeldelinUtil", "encryptByPublic:" + e.getMessage());
            return "";
        }
    }

    public static int parseInt(Object value) {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42. A null value, "1.5", or a number
            // outside int range such as "3000000000" all fail to parse and give 0.
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
