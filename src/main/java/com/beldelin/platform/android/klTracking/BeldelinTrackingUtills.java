/*
 * Collects device, user and location data and posts it as tracking events to a collector service.
 * When Beldelin's location contains "th", the singleton's constructor looks up the device's IP and
 * place on a background thread, then sends messageHandler a message that starts a ping. The ping
 * runs on another thread, and one second later its time and TTL are reported as a "ping" action.
 * reportAction, which sends only for "th" locations, and reportError, which always sends, each
 * build a Bundle on the calling thread and post it from a new thread, logging the response or the
 * exception message. The location fields stay empty until a lookup succeeds, so earlier events
 * carry empty values.
 */
package com.beldelin.platform.android.klTracking;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinConf;
import com.beldelin.platform.android.BeldelinUtil;

import org.json.JSONObject;

public class BeldelinTrackingUtills {
	/**
	 * Created once by getInstance with the first Context passed in; later calls ignore their
	 * context argument.
	 */
	private static BeldelinTrackingUtills instance;
	public static final String TAG = "BeldelinTrackingUtills";
	/**
	 * The first Context given to getInstance, used for the device and app fields in reportAction;
	 * reportError uses its own argument instead.
	 */
	Context context;
	public static final String INIT = "init";
	public static final String AUTO_LOGIN = "autoLogin";
	public static final String KL_LOGIN = "beldelinLogin";

	public static final String KL_REGIST = "beldelinRegist";

	public static final String DIALOG_OPEN = "loginDialogOpen";

	public static final String FB_LOGIN = "fbLogin";

	public static final String DIALOG_CLOSE = "loginDialogClose";
	public static final String GG_LOGIN = "googleLogin";
	public static final String GG_LOGOUT = "googleLogout";
	public static final String BANDING_ACCOUNT = "bandingAccount";
	public static final String CHANGE_ACCOUNT = "changeAccount";
	public static final String ENTER_GAME = "enterGame";
	public static final String CREATE_ROLE = "createRole";
	public static final String CHANGE_PSD = "changePassword";
	public static final String FORGET_PSW = "forgetPassword";
	/**
	 * Written by the lookup thread and read by the report methods; empty until a lookup returns
	 * retcode 0.
	 */
	private String ip  = "";
	private String country = "";
	private String province = "";
	private String city = "";

	/**
	 * 获取ping的返回结果
	 */
	static PingNetEntity pingEntity;
	/**
	 * Created with no explicit Looper, so it binds to the looper of the thread that constructs the
	 * instance; message 1 starts a ping and message 0 reports its result.
	 */
	Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			case 0:
				//回到主线程执行
				reportAction("ping",pingEntity.getPingTime(),pingEntity.getPingTTL());
				break;
			case 1:
				new Thread(new Runnable() {
					@Override
					public void run() {
						// A fresh entity is built for each ping and replaced by the one
						// PingNet.ping returns.
						pingEntity = new PingNetEntity("service.example", 1, 500, new StringBuffer());
						pingEntity = PingNet.ping(pingEntity);
						//子线程
						Message pingMsg = messageHandler.obtainMessage();
						pingMsg.what = 0;
						// The ping result is reported 1000 ms after the ping finishes.
						messageHandler.sendMessageDelayed(pingMsg,1000);
					}
				}).start();
				break;
			}
		}
	};
	private BeldelinTrackingUtills(final Context context) {
		this.context = context;
		// The same "th" check as reportAction; for any other location nothing is looked up and no
		// ping runs.
		if (Beldelin.getLocation().contains("th")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
						try {
						String response = BeldelinUtil.openUrl("https://collector.example/?act=info.ipsearch", "POST", new Bundle(), "");
						JSONObject res = new JSONObject(response);
						BeldelinUtil.logd(TAG,"ip response:" + response);
						int code = res.getInt("retcode");
						String msg = res.getString("retmsg");
						// Location fields are set only for retcode 0, but the ping message is sent
						// for any retcode.
						if (code == 0) {
							ip = res.getJSONObject("data").getString("ip");
							country = res.getJSONObject("data").getString("country");
							province = res.getJSONObject("data").getString("province");
							city = res.getJSONObject("data").getString("city");

						}
						//通知主线程开始ping
							Message message = messageHandler.obtainMessage();
							message.what = 1;
							messageHandler.sendMessage(message);
					} catch (Exception e) {
							// A failed request or malformed JSON is logged and ends the thread, so
							// no ping starts.
							BeldelinUtil.logd(TAG,e.getMessage());
					}
				}
			}).start();
		}
	}

	public static BeldelinTrackingUtills getInstance(Context context) {
		// Lazily creates the instance on the first call.
		if (instance == null) {
			instance = new BeldelinTrackingUtills(context);
		}
		return instance;
	}

	/**
	 * 上报数据到泰国服务器
	 * 
	 * @param act action 动作 如以下的
	 * 
	 */
	public void reportAction(String act, String actionValue, String amount) {
		BeldelinUtil.logd(TAG, "reportAction");
		// Returns before building anything, so nothing is sent for other locations.
		if (!Beldelin.getLocation().contains("th")) {
			return;
		}
		final Bundle param = new Bundle();
		// auto_device_id is the md5 of the auto id, while device_id below sends the same id
		// unhashed.
		param.putString("auto_device_id", BeldelinUtil.md5(BeldelinUtil.getAutoId(context)));
		param.putString("user_name", Beldelin.getUname());
		param.putString("user_id", Beldelin.getUserId());
		param.putString("ip", ip);
		param.putString("device_platform", "android");
		param.putString("device_info", Build.BRAND + " " + Build.MODEL);
		param.putString("device_version", String.valueOf(Build.VERSION.SDK_INT));
		param.putString("sdk_version", "6.05.2915");
		param.putString("app_version", BeldelinUtil.getApplicationVersion(this.context));
		param.putString("app_name", BeldelinUtil.getApplicationName(this.context));
		param.putString("action", act);
		param.putString("action_value", actionValue);
		param.putString("amount", amount);
		param.putString("mac", BeldelinUtil.getLocalMacAddress(context));
		param.putString("ipv6", BeldelinUtil.getLocalIpV6());
		// Always sent as "0".
		param.putString("is_root", "0");
		param.putString("device_id", BeldelinUtil.getAutoId(context));
		param.putString("package", context.getPackageName());
		param.putString("sys_language", Beldelin.getSystemLang(context));
		param.putString("sys_country", Beldelin.getSystemLocation(context));
		param.putString("app_language", Beldelin.getLang());
		param.putString("app_country", Beldelin.getLocation());
		param.putString("product_id", Beldelin.getProductId());
		param.putString("region_id",Beldelin.getServerId());
		param.putString("unionid", BeldelinConf.getParam("u"));
		param.putString("subunionid", BeldelinConf.getParam("u2"));
		param.putString("country", country);
		param.putString("province", province);
		param.putString("city", city);
		param.putString("domain","service.example");
		param.putString("ext_value", "");
		param.putString("node", Beldelin.getLocation());

		// One new thread per call, so reports are not ordered and reportAction returns before the
		// request completes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String response = BeldelinUtil.openUrl("https://collector.example/?act=info.action", "POST", param, "");
					BeldelinUtil.logd(TAG, "response:" + response);
				} catch (Exception e) {
					BeldelinUtil.logd(TAG, e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * 上报错误信息到泰国服务器
	 */
	public void reportError(Context context,String eventName,String errorInfo) {
		// Unlike reportAction, there is no location check here.
		final Bundle param = new Bundle();
		param.putString("product_id", Beldelin.getProductId());
		param.putString("region_id",Beldelin.getServerId());
		param.putString("package", context.getPackageName());
		param.putString("deviceType", "android");
		// The device id is passed through encryptByPublic with RSA_PUBLICK_KEY before sending.
		param.putString("deviceId", BeldelinUtil.encryptByPublic(BeldelinUtil.getAutoId(context),BeldelinUtil.RSA_PUBLICK_KEY));
		param.putString("deviceInfo",Build.BRAND);
		param.putString("eventName", eventName);
		param.putString("errorInfo",errorInfo);
		param.putString("uid", Beldelin.getUserId());
		param.putString("uname",Beldelin.getUname());
		// loginType is the second "@" part of the user name: "abc@fb" gives "fb", while "abc" or
		// "abc@" gives "".
		String[] unameParts = Beldelin.getUname().split("@");
		param.putString("loginType", unameParts.length > 1 ? unameParts[1] : "");
		param.putString("goodsId","");
		param.putString("orderId", "");
		param.putString("channel", "");
		param.putString("mac", BeldelinUtil.getLocalMacAddress(context));
		param.putString("country", country);
		param.putString("province", province);
		param.putString("city", city);
		param.putString("node", Beldelin.getLocation());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String response = BeldelinUtil.openUrl("https://collector.example/?act=info.report", "POST", param, "");
					BeldelinUtil.logd(TAG,"response:" + response);
				} catch (Exception e) {
					BeldelinUtil.logd(TAG,e.getMessage());
				}
			}
		}).start();
	}
	
	/**
	 * Appends a fixed suffix to the action name, e.g. getErrTag("fbLogin") gives "fbLoginFailed".
	 */
	public String getErrTag(String act) {
		return act + "Failed";
	}

	/**
	 * getSuccessTag("fbLogin") gives "fbLoginSucccessful", the suffix exactly as written.
	 */
	public String getSuccessTag(String act) {
		return act + "Succcessful";
	}
	/**
	 * getCancelTag("fbLogin") gives "fbLoginCancel".
	 */
	public String getCancelTag(String act) {
		return act + "Cancel";
	}

}
