// Stand-in for the Facebook SDK's share dialog: logs the shared link and answers with a post id.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareResult;
import com.facebook.share.model.ShareLinkContent;

import java.util.UUID;

public class ShareDialog {
    private final Activity activity;
    private FacebookCallback<ShareResult> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(FacebookCallback<ShareResult> callback) {
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        final String url = content.getContentUrl() == null ? "" : content.getContentUrl().toString();
        Log.i("ShareDialog", "share " + url);
        System.out.println("share " + url);
        final FacebookCallback<ShareResult> cb = callback;
        if (cb == null) {
            return;
        }
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (url.isEmpty()) {
                    cb.onError(new FacebookException("content url is empty"));
                } else {
                    cb.onSuccess(new ShareResult(UUID.randomUUID().toString()));
                }
            }
        });
    }
}
