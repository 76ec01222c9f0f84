/*
 * Delivers purchase records to the platform's pay.purchase action with a blocking POST. A record
 * that fails to send is stored as JSON in private SharedPreferences, keyed by its order_id.
 * doUnFinishedPurchase later replays each stored record and deletes only the ones that go through.
 * Both public methods are synchronized on the one shared instance, so a retry and a new purchase
 * never run at the same time.
 */
package com.beldelin.platform.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends purchase records to the platform; a record that can't be sent is kept and sent again by
 * doUnFinishedPurchase. Both calls block, so run them off the UI thread.
 */
public class BeldelinOrderListUtil {
    /**
     * Lazily created by getInstance; the first caller's context decides where the preferences file
     * lives.
     */
    private static BeldelinOrderListUtil instance;
    private final SharedPreferences unfinished;

    private BeldelinOrderListUtil(Context context) {
        // Uses the application context, so the singleton does not keep an activity alive.
        unfinished = context.getApplicationContext().getSharedPreferences("beldelin_unfinished_purchase",
                Context.MODE_PRIVATE);
    }

    public static synchronized BeldelinOrderListUtil getInstance(Context context) {
        if (instance == null) {
            instance = new BeldelinOrderListUtil(context);
        }
        return instance;
    }

    public synchronized void platFormPurchase(Bundle bundle) {
        if (!send(bundle)) {
            JSONObject record = new JSONObject();
            try {
                for (String key : bundle.keySet()) {
                    // Each value is saved as String.valueOf, so every field becomes a string when
                    // a record is sent again.
                    record.put(key, String.valueOf(bundle.get(key)));
                }
            } catch (JSONException e) {
                BeldelinUtil.logd("BeldelinOrderListUtil", e.getMessage());
            }
            // A second failure with the same order_id overwrites the earlier record; commit writes
            // synchronously, which is acceptable here since this code runs off the UI thread.
            unfinished.edit().putString(bundle.getString("order_id"), record.toString()).commit();
        }
    }

    public synchronized void doUnFinishedPurchase() {
        // Iterates the map returned by getAll, while removals go through the editor and not
        // through that map.
        for (Map.Entry<String, ?> entry : unfinished.getAll().entrySet()) {
            Bundle bundle = new Bundle();
            try {
                JSONObject record = BeldelinUtil.parseJson(String.valueOf(entry.getValue()));
                for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    bundle.putString(key, record.getString(key));
                }
            } catch (JSONException e) {
                BeldelinUtil.logd("BeldelinOrderListUtil", e.getMessage());
            }
            // A record leaves storage only after a send that reaches the server; failed records
            // stay for the next call.
            if (send(bundle)) {
                unfinished.edit().remove(entry.getKey()).commit();
            }
        }
    }

    /**
     * False only when the platform can't be reached; its refusal of a record is final.
     */
    private boolean send(Bundle bundle) {
        try {
            // Any answer counts as delivered, whatever it says; only an IOException keeps a
            // record.
            String response = BeldelinUtil.openUrl(Beldelin.apiUrl("pay.purchase"), "POST", bundle, "");
            BeldelinUtil.logd("BeldelinOrderListUtil", "platFormPurchase:" + response);
            return true;
        } catch (IOException e) {
            BeldelinUtil.logd("BeldelinOrderListUtil", "platFormPurchase failed:" + e);
            return false;
        }
    }
}
