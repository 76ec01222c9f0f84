package com.beldelin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinUtil;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

/** Lets the main looper run, as Android would, until Lua or the purchase listener gets an answer. */
public final class Await {
    private static String closes;

    public static void step() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The next Unity message to Lua's function, as JSON (clears the log). */
    public static JSONObject lua(String function) throws Exception {
        for (int i = 0; i < 200; i++, step()) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                if (item.msg.contains("\"" + function + "\"")) {
                    ShadowLog.clear();
                    return new JSONObject(item.msg.substring(item.msg.indexOf('{')));
                }
            }
        }
        throw new AssertionError("Lua got no " + function);
    }

    /** Listens to the ends of purchases as the game does. */
    public static void purchases() {
        closes = "";
        BeldelinProxy.getInstance().purchaseListener = new Beldelin.DialogListener() {
            public void onComplete(int code, String msg) {
                closes += code + " " + msg + ";";
            }
        };
    }

    /** The purchase ends ("code msg;") since the last call, after waiting for one. */
    public static String closed() throws Exception {
        for (int i = 0; i < 200 && closes.isEmpty(); i++) {
            step();
        }
        String c = closes;
        closes = "";
        return c;
    }

    public static String api(String query) throws Exception {
        return BeldelinUtil.openUrl("http://localhost:18080/?" + query, "GET", null, "");
    }
}
