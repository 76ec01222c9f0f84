/*
 * Runs a Weibo SSO login and passes the result to a LoginListener. onCreate reads the app key from
 * the proxy metadata, builds AuthInfo and an SsoHandler, and calls authorize. onActivityResult
 * forwards results to the handler, which reports through authListener. A valid token is sent to
 * Beldelin.thirdPartyLogin as sinaweibo. Cancel, an SDK error and an invalid session report -100,
 * -101 and -102. Each authListener callback finishes the host activity.
 */
package com.beldelin.platform.android.weibo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinEntity;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.platform.android.common.BeldelinActivityControl;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.ArrayList;
import java.util.List;

public class WeiboControl extends BeldelinActivityControl {
	// 应用的APP_KEY
	private String weiboAppKey;

	private Oauth2AccessToken accessToken;

	/**
	 * 该类定义了微博授权时所需要的参数。
	 */
	private AuthInfo authInfo;
	private SsoHandler ssoHandler;
	private BeldelinProxy proxy;
	private Activity hostActivity;
	/**
	 * May be null. The cancel, exception and thirdPartyLogin paths check for null before calling
	 * it.
	 */
	private Beldelin.LoginListener loginListener;

	public WeiboControl(Beldelin.LoginListener loginListener) {
		this.loginListener = loginListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the anonymous authListener can finish the activity and pass it to
		// thirdPartyLogin.
		hostActivity = activity;
		proxy = BeldelinProxy.getInstance();
		weiboAppKey = proxy.getMetaData().getString("Beldelin.weibo_appkey");
		authInfo = new AuthInfo(hostActivity, weiboAppKey, "https://api.weibo.com/oauth2/default.html",
				"");
		// 创建微博实例
		ssoHandler = new SsoHandler(hostActivity, authInfo);
		ssoHandler.authorize(authListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * 微博认证授权回调。
	 */
	private WeiboAuthListener authListener = new WeiboAuthListener() {

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			accessToken = Oauth2AccessToken.parseAccessToken(values);
			// With a valid session, the uid and token go to the platform login. Otherwise, the
			// bundle's code value is put into the failure message.
			if (accessToken.isSessionValid()) {
				List<String> paramsList = new ArrayList<String>();
				paramsList.add("uid\":\"" + accessToken.getUid());
				paramsList.add("access_token\":\"" + accessToken.getToken());
				String thirdAuthenInfo = BeldelinUtil.listToJson(paramsList);
				Beldelin.thirdPartyLogin(hostActivity, thirdAuthenInfo,
						"sinaweibo", Beldelin.isDebug(),
						new Beldelin.RegistListener() {
							@Override
							public void onComplete(int code, String msg,
									BeldelinEntity entity) {
								BeldelinToastUtil.hideProgressDialog();
								if (loginListener != null) {
									loginListener.onComplete(code, msg,
											entity);
								}
							}
						});
			} else {
				String code = values.getString("code");
				loginListener.onComplete(-102, "登录失败：" + code, null);
			}
			// Runs right after thirdPartyLogin is started, without waiting for it. The login
			// result arrives later through RegistListener.
			hostActivity.finish();
		}

		@Override
		public void onCancel() {
			BeldelinUtil.logd(
					"com.beldelin.platform.android.control.WeiboControl",
					"onCancel");
			if (loginListener != null) {
				loginListener.onComplete(-100, "微博登录取消", null);
			}
			hostActivity.finish();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			BeldelinUtil.logd(
					"com.beldelin.platform.android.control.WeiboControl",
					"WeiboException=" + e.toString());
			if (loginListener != null) {
				loginListener.onComplete(-101, e.toString(), null);
			}
			hostActivity.finish();
		}
	};

	/**
	 * 检测手机上是否已安装指定包名的应用
	 */
	public boolean checkBrowser(String packageName) {
		// Null or empty names return false without a lookup. Any package name is accepted, not
		// only browsers.
		if (packageName == null || "".equals(packageName)) {
			return false;
		}
		try {
			// Finding the info returns true, and NameNotFoundException returns false.
			// GET_UNINSTALLED_PACKAGES also matches apps that were removed with their data kept.
			hostActivity.getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
