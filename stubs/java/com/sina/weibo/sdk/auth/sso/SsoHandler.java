// Stand-in for the Weibo SDK's SSO: opens the Weibo app's authorization screen and reads its answer.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    public static final int REQUEST_CODE = 32973;
    private final Activity activity;
    private final AuthInfo authInfo;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        if (TextUtils.isEmpty(authInfo.getAppKey())) {
            listener.onWeiboException(new WeiboException("app key is empty"));
            return;
        }
        this.listener = listener;
        activity.startActivityForResult(new Intent("com.sina.weibo.remotessoservice")
                .putExtra("appKey", authInfo.getAppKey()), REQUEST_CODE);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        WeiboAuthListener l = listener;
        if (requestCode != REQUEST_CODE || l == null) {
            return;
        }
        listener = null;
        String error = data == null ? null : data.getStringExtra("error");
        if (error != null) {
            l.onWeiboException(new WeiboException(error));
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            l.onComplete(data.getExtras() == null ? new Bundle() : data.getExtras());
        } else {
            l.onCancel();
        }
    }
}
