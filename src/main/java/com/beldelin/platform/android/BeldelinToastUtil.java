/*
 * Shows a modal progress dialog and short toasts from any thread. Each call is run at once on the
 * main thread or posted to it. The one static dialog field is therefore only read or written on
 * the main thread, and a new dialog always replaces the old one.
 */
package com.beldelin.platform.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * One progress dialog at a time, and short messages; safe to call from any thread.
 */
public class BeldelinToastUtil {
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static ProgressDialog progressDialog;

    public static void showProgressDialog(final Context context, final String title, final String msg) {
        runOnUi(new Runnable() {
            public void run() {
                // Dismisses any dialog still showing, so at most one stays on screen.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The dialog is indeterminate and cannot be cancelled by the user, so only
                // hideProgressDialog or another show removes it.
                progressDialog = ProgressDialog.show(context, title, msg, true, false);
            }
        });
    }

    public static void hideProgressDialog() {
        runOnUi(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    public static void showMessage(final Context context, final String msg) {
        runOnUi(new Runnable() {
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void runOnUi(Runnable r) {
        // On the main thread the work runs inline, so it is done before the caller continues; from
        // other threads it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            uiHandler.post(r);
        }
    }
}
