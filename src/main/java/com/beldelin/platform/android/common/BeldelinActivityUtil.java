/*
 * Hands a BeldelinActivityControl object to an activity by way of a static map, because an Intent
 * carries only the int id. start stores the control under a new id and launches HostActivity.
 * HostActivity's onCreate takes the control out of the map, sets its activity and forwards the
 * lifecycle callbacks to it.
 */
package com.beldelin.platform.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs a BeldelinActivityControl in a host activity of its own.
 */
public class BeldelinActivityUtil {
    /**
     * Guarded by its own lock, because start and onCreate can run on different threads.
     */
    private static final Map<Integer, BeldelinActivityControl> pending = new HashMap<Integer, BeldelinActivityControl>();
    private static int nextId = 0;

    public static void start(Context context, BeldelinActivityControl control) {
        int id;
        synchronized (pending) {
            // Pre-increment makes the first id 1, so the default 0 in getIntExtra never matches a
            // stored control.
            id = ++nextId;
            pending.put(id, control);
        }
        Intent intent = new Intent(context, HostActivity.class).putExtra("control", id);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static class HostActivity extends Activity {
        private BeldelinActivityControl control;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            synchronized (pending) {
                // remove consumes the id, so an activity recreated with the same intent, for
                // example after a configuration change, finds no control and finishes.
                control = pending.remove(getIntent().getIntExtra("control", 0));
            }
            if (control == null) {
                finish();
                return;
            }
            // The activity is set before onCreate so that the control can already use it there.
            control.activity = this;
            control.onCreate(savedInstanceState);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            control.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            control.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
