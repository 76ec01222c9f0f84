/*
 * Static bridge between the Unity game and Android: device queries (Wi-Fi, cellular, screen
 * brightness, CPU), account calls to the Beldelin SDK, notification and analytics hooks, and a
 * reflective dispatcher that invokes any static Java method described in JSON. Nearly every method
 * reads the shared static m_Activity, so it must be assigned before they run. Asynchronous results
 * are not returned to the caller; the SDK callbacks instead send a JSON object with tableName,
 * functionName and param fields to the Unity object "LuaSvrProxy" through
 * UnityPlayer.UnitySendMessage. Calls that touch views or SDK login UI are posted with
 * runOnUiThread, so they finish after the static method has already returned.
 */
package com.beldelin.mobpal;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.beldelin.mobpal.Util.PushService;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.platform.android.google.GooglePlaySdk;
import com.beldelin.spark.SparkSDK;
import com.beldelin.spark.SparkTools;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and is never instantiated in this code; all state lives in m_Activity.
 */
public class MobpalUtil {
	private static final String TAG = "MobpalUtil";
	/**
	 * Checked by GetTeleSignalStrength before it asks for cell info, since getAllCellInfo needs a
	 * location grant.
	 */
	public static String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
	public static String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";

	/**
	 * Shared host activity used for context, UI-thread posting, permission checks and settings
	 * access; methods dereference it directly, so it has to be set first.
	 */
	public static MobpalActivity m_Activity;

	// 获取wifi名称
	public static String GetWifiName(Context context) {
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		// Android reports the SSID wrapped in double quotes, e.g. "\"Home\"", so the quotes are
		// stripped to give Home; a null SSID becomes the empty string.
		String str = wifiInfo.getSSID();
		if (str != null) {
			str = str.replace("\"", "");
		} else {
			str = "";
		}
		return str;
	}

	// 获取应用名
	public static String GetAppName(Context context) {
		// Stays null when the package lookup or label lookup throws, so callers can get null.
		String appName = null;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// labelRes is a resource id; if the label was given as a literal string the id is 0
			// and getString throws, which the catch turns into a null result.
			int labelRes = packageInfo.applicationInfo.labelRes;
			appName = context.getResources().getString(labelRes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appName;
	}

	// 获取设备型号
	public static String GetSystemModel() {
		return android.os.Build.MODEL;
	}

	// 获取设备品牌
	public static String GetDeviceBrand() {
		return android.os.Build.BRAND;
	}

	// 获取IMEI
	public static String GetIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns null when the telephony service is unavailable; otherwise whatever getDeviceId
		// gives, which depends on the phone-state grant.
		return tm != null ? tm.getDeviceId() : null;
	}

	// 获取wifi信号强度
	public static int GetWIFISignalStrength(Context context) {
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		// calculateSignalLevel with 5 levels maps the RSSI into buckets 0 to 4, so 4 is the
		// strongest.
		return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);

	}

	// 获取基站信号强度
	public static int GetTeleSignalStrength(Context context) {
		// 4 is also the fallback: no telephony service, no location grant or a null cell list all
		// report full strength.
		int level = 4;
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (mTelephonyManager == null) {
			return level;
		}
		if (!m_Activity.HasPermissions(ACCESS_COARSE_LOCATION)) {
			return level;
		}
		List<CellInfo> cellInfos = mTelephonyManager.getAllCellInfo();
		if (cellInfos == null) {
			return level;
		}
		// Each recognised cell overwrites level, so the last WCDMA, GSM, CDMA or LTE entry in the
		// list decides the result; other cell types leave it unchanged and an empty list returns
		// 4.
		for (CellInfo cellInfo : cellInfos) {
			if (cellInfo instanceof CellInfoWcdma) {
				CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
				CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma
						.getCellSignalStrength();
				level = cellSignalStrengthWcdma.getLevel();
			} else if (cellInfo instanceof CellInfoGsm) {
				CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
				CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm
						.getCellSignalStrength();
				level = cellSignalStrengthGsm.getLevel();
			} else if (cellInfo instanceof CellInfoCdma) {
				CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
				CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma
						.getCellSignalStrength();
				level = cellSignalStrengthCdma.getLevel();
			} else if (cellInfo instanceof CellInfoLte) {
				CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
				CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte
						.getCellSignalStrength();
				level = cellSignalStrengthLte.getLevel();
			}
		}
		return level;
	}

	// 当前使用的网络类型
	public static boolean IsWIFI(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}

		// First requires any active, available network; only then is the Wi-Fi network itself
		// inspected.
		NetworkInfo networkIf = connectivityManager.getActiveNetworkInfo();
		if (networkIf == null || !networkIf.isAvailable()) {
			return false;
		}

		networkIf = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (networkIf == null) {
			return false;
		}

		NetworkInfo.State state = networkIf.getState();
		// CONNECTING is accepted as well as CONNECTED, so a Wi-Fi link still being set up already
		// counts as Wi-Fi.
		if (state == null ||
				!(state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
			return false;
		}

		return true;
	}

	// 设置本地推送
	public static void pushNotification(int delayTime, long repTime, String title, String content, String appName, String smallIcon, String bundle) {
		// Pure pass-through; scheduling, repetition and icon handling all live in PushService.
		PushService.pushNotification(delayTime, repTime, title, content, appName, smallIcon, bundle);
	}

	// 取消所有的本地推送
	public static void cleanAllNotification() {
		PushService.cleanAllNotification();
	}

	// 启动本地推送服务
	public static void startNotification() {
		PushService.startNotification();
	}

	public static int getScreenBrightness() {
		int value = 0;
		ContentResolver cr = m_Activity.getContentResolver();
		try {
			// Reads the system-wide brightness setting, not the window override; 0 is returned
			// when the lookup throws.
			value = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Returns true as soon as the Runnable is posted, before the window is changed.
	 */
	public static boolean setScreenBrightness(final String brightness) {
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Window localWindow = m_Activity.getWindow();
				WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
				// Scales the 0 to 255 input string to a window value: "128" gives about 0.502,
				// while "0" or any negative value gives -1, which tells the window to follow the
				// system brightness.
				float f = Float.valueOf(brightness) * (1.0f / 255.0f);
				if (f > 0) {
					localLayoutParams.screenBrightness = f;
				} else {
					localLayoutParams.screenBrightness = -1.0f;
				}
				// The attributes object is edited in place, but the window only applies it once it
				// is passed back through setAttributes.
				m_Activity.getWindow().setAttributes(localLayoutParams);
			}
		});
		return true;
	}

	public static boolean stopAutoBrightness() {
		// Writing system settings needs the WRITE_SETTINGS grant; without it putInt throws and the
		// exception propagates to the caller.
		Settings.System.putInt(m_Activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		return true;
	}

	public static boolean startAutoBrightness() {
		Settings.System.putInt(m_Activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		return true;
	}

	public static boolean isAutoBrightness() {
		boolean autoBrightness = false;
		try {
			// True only when the mode equals the automatic constant; a missing setting leaves the
			// result false.
			autoBrightness = Settings.System.getInt(m_Activity.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
		}
		return autoBrightness;
	}

	public static void ExitGame() {
		// Finishes the activity first so its teardown is requested, then kills the whole process
		// by its own pid.
		m_Activity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	public static String getCpuName() {
		// Scans /proc/cpuinfo line by line and returns the first line containing "hardware" in any
		// case, label included, e.g. "Hardware : xyz" comes back whole; "" is returned when no
		// line matches or the file cannot be read.
		try (FileReader fr = new FileReader("/proc/cpuinfo");
				BufferedReader br = new BufferedReader(fr, 8192)) {
			String line;
			while ((line = br.readLine()) != null) {
				// 正在查询的字符串
				if (line.toLowerCase().indexOf("hardware") != -1) {
					return line;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static void SendVerifyCodeWithPhoneNumber(String phoneNum) {
		BeldelinUtil.logd(TAG, "phoneNum is " + phoneNum);
		// The verification-code result comes back later through the listener and is forwarded to
		// the game, not returned from this method.
		Beldelin.getMobileCode(m_Activity, phoneNum, new Beldelin.DialogListener() {
			@Override
			public void onComplete(int retCode, String retMsg) {
				BeldelinUtil.logd("GetMobileCode", "retCode is "
						+ retCode + " retMsg is " + retMsg);
				try {
					JSONObject messageObj = new JSONObject();
					messageObj.put("tableName", "PhoneVerificationCodeMgr");
					messageObj.put("functionName", "OnSendPhoneVerificationCodeRet");
					// String.valueOf turns a null retMsg into the text "null", so param2 is always
					// present in the message.
					messageObj.put("param1", String.valueOf(retCode));
					messageObj.put("param2", String.valueOf(retMsg));
					UnityPlayer.UnitySendMessage("LuaSvrProxy", "JavaCallLuaFunction", messageObj.toString());
				} catch (JSONException e) {
					Log.e("MobpalUtil", "SendVerifyCodeWithPhoneNumber: UnitySendMessage Error" + retMsg);
				}
			}
		});
	}

	public static void BindPhoneWithPhoneNumber(String phoneNum, String mobilecode) {
		BeldelinUtil.logd(TAG, "BindPhoneWithPhoneNumber");
		// Same reply shape as SendVerifyCodeWithPhoneNumber, differing only in functionName, so
		// the game side can tell the two results apart.
		Beldelin.bindMobilephone(phoneNum, mobilecode, new Beldelin.DialogListener() {
			@Override
			public void onComplete(int retCode, String retMsg) {
				BeldelinUtil.logd("BindMobilephone", "retCode is "
						+ retCode + " retMsg is " + retMsg);
				try {
					JSONObject messageObj = new JSONObject();
					messageObj.put("tableName", "PhoneVerificationCodeMgr");
					messageObj.put("functionName", "OnBindPhoneVerificationCodeRet");
					messageObj.put("param1", String.valueOf(retCode));
					messageObj.put("param2", String.valueOf(retMsg));
					UnityPlayer.UnitySendMessage("LuaSvrProxy", "JavaCallLuaFunction", messageObj.toString());
				} catch (JSONException e) {
					Log.e("MobpalUtil", "BindPhoneWithPhoneNumber: UnitySendMessage Error" + retMsg);
				}
			}
		});
	}

	public static boolean IsNeedBindPhone()
	{
		BeldelinUtil.logd(TAG, "IsNeedBindPhone");
		// The answer comes straight from BeldelinUtil; nothing is cached here.
		return BeldelinUtil.isBindingPhoneForGame();
	}

	public static void XGPushSetTags(String paramJson) {

	}

	public static void XGPushAddTags(String paramJson) {

	}

	public static void XGPushDeleteTags(String paramJson) {

	}

	public static void XGPushCleanTags(String paramJson) {

	}

	public static String XGPushGetToken(String param) {
		return "";
	}

	public static void XGPushBindAccount(String paramJson) {
		try {
			JSONObject parObj = BeldelinUtil.parseJson(paramJson);
			String accountId = parObj.getString("accountId");
			BeldelinUtil.logd(TAG, "PushBindAccount: " + accountId);
		} catch (Exception e) {
			Log.e("MobpalUtil", "XGPushBindAccount Error");
		}
	}

	public static int GetIndulgeTime(String reserve) {
		// The reserve argument is ignored; the value comes from the SDK on each call.
		return Beldelin.getIndulgeTime();
	}

	public static void XGPushAppendAccount(String paramJson) {
		try {
			JSONObject parObj = BeldelinUtil.parseJson(paramJson);
			String accountId = parObj.getString("accountId");
			BeldelinUtil.logd(TAG, "appendAccount: " + accountId);
		} catch (Exception e) {
			Log.e("MobpalUtil", "XGPushAppendAccount Error");
		}
	}

	public static void XGPushDelAccount(String paramJson) {
		try {
			JSONObject parObj = BeldelinUtil.parseJson(paramJson);
			String accountId = parObj.getString("accountId");
			BeldelinUtil.logd(TAG, "delAccount: " + accountId);
		} catch (Exception e) {
			Log.e("MobpalUtil", "XGPushDelAccount Error");
		}
	}

	public static void XGPushCreateNotificationChannel(String paramJson)
	{
		try {
			JSONObject parObj = BeldelinUtil.parseJson(paramJson);
			String channelId = parObj.getString("channelId");
			String channelName = parObj.getString("channelName");
			boolean enableVibration = parObj.getBoolean("enableVibration");
			boolean enableLights = parObj.getBoolean("enableLights");
			boolean enableSound = parObj.getBoolean("enableSound");
			BeldelinUtil.logd(TAG, "XGPushCreateNotificationChannel: ");

			// Loaded by name so the push library need not be linked; if it is absent,
			// ClassNotFoundException lands in the catch and is only logged.
			Class<?> c = Class.forName("com.tencent.android.tpush.XGPushManager");
			// getDeclaredMethod needs the exact declared signature, here with boxed Boolean
			// parameters; the primitive booleans are autoboxed when invoked, and the Uri argument
			// is passed as null.
			Method createNotificationChannel = c.getDeclaredMethod("createNotificationChannel", Activity.class,
					String.class, String.class, Boolean.class, Boolean.class, Boolean.class, Uri.class);

			if (createNotificationChannel != null) {
				// static method: no receiver, the activity is the first argument
				createNotificationChannel.invoke(null, m_Activity, channelId, channelName, enableVibration, enableLights, enableSound
						, null);
			}
		} catch (Exception e) {
			Log.e("MobpalUtil", "XGPushCreateNotificationChannel Error");
		}
	}

	public static void XGPushSetTag(String paramJson)
	{
		try {
			JSONObject parObj = BeldelinUtil.parseJson(paramJson);
			String tagName = parObj.getString("tagName");
			BeldelinUtil.logd(TAG, "XGPushSetTag: " + tagName);
		} catch (Exception e) {
			Log.e("MobpalUtil", "XGPushSetTag Error");
		}
	}

	public static void XGPushDeleteTag(String paramJson)
	{
		try {
			JSONObject parObj = BeldelinUtil.parseJson(paramJson);
			String tagName = parObj.getString("tagName");
			BeldelinUtil.logd(TAG, "deleteTag: " + tagName);
		} catch (Exception e) {
			Log.e("MobpalUtil", "deleteTag Error");
		}
	}

	public static boolean IsQQAppInstalled(String reserve)
	{
		return false;
	}

	/**
	 * An empty path is rejected before lookup; Class.forName also initialises the class when
	 * found, so its static initialisers run.
	 */
	public static boolean IsClassPresent(String classpath) {
		if (classpath.isEmpty()) {
			return false;
		}

		boolean ret;
		try {
			Class.forName(classpath);
			ret = true;
		} catch (ClassNotFoundException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * The try only covers posting the Runnable; the login call runs later on the UI thread and its
	 * result goes to SparkSDK's login listener.
	 */
	static public void LoginWithFaceBook(String reserve) {
		try {
			Log.d("MobpalUtil", "LoginWithFaceBook");
			m_Activity.runOnUiThread(new Runnable() {
				public void run() {
					Beldelin.facebookAppLogin(m_Activity, SparkSDK.GetLoginListener());
				}
			});
		} catch (Exception e) {
			Log.e("MobpalUtil", "LoginWithFaceBook Error");
		}
	}

	static public void FaceBookShare(final String reserve) {
		try {
			Log.d("MobpalUtil", "FaceBookShare");
			m_Activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						// The JSON is parsed inside the UI Runnable, so a missing shareLink is
						// logged there and no share is attempted.
						JSONObject parObj = BeldelinUtil.parseJson(reserve);
						String shareLink = parObj.getString("shareLink");
						Beldelin.facebookPublishFeed(m_Activity, shareLink, new Beldelin.DialogListener() {
							@Override
							public void onComplete(int errorCode, String errorMsg) {
							}
						});
					} catch (JSONException e) {
						Log.e("MobpalUtil", "FaceBookShare Error");
					}
				}
			});
		} catch (Exception e) {
			Log.e("MobpalUtil", "FaceBookShare Error");
		}
	}

	static public void LoginWithGooglePlay(final String reserve) {
		try {
			Log.d("MobpalUtil", "LoginWithGooglePlay");
			m_Activity.runOnUiThread(new Runnable() {
				public void run() {
					// Uses MobpalActivity.currentActivity rather than m_Activity as the host for
					// the login flow.
					BeldelinProxy.getInstance().doLogin(MobpalActivity.currentActivity, SparkSDK.GetLoginListener());
				}
			});
		} catch (Exception e) {
			Log.e("MobpalUtil", "LoginWithGooglePlay Error");
		}
	}

	public static boolean GotoAPPRating(Context context, String reserve) {
		return false;
	}

	static public void FirebaseAnalytics(String paramJson) {
		try {
			// All three keys are required; a missing one throws before anything is reported.
			JSONObject parObj = BeldelinUtil.parseJson(paramJson);
			String itemId = parObj.getString("itemId");
			String itemName = parObj.getString("itemName");
			String contentType = parObj.getString("contentType");
			m_Activity.FirebaseAnalytics(itemId, itemName, contentType);
		} catch (Exception e) {
			Log.e("MobpalUtil", "FirebaseAnalytics Error");
		}
	}

	/**
	 * Expects input like {"productIds":[{"productId":"a"},{"productId":"b"}]}, which yields the
	 * list [a, b]; the method always returns "async" at once.
	 */
	static public String GetVoucherRealTimeInfoAll(final String paramJson) {
		try {
			JSONObject parObj = BeldelinUtil.parseJson(paramJson);
			JSONArray productIdsArray = parObj.getJSONArray("productIds");
			if (productIdsArray != null) {
				ArrayList<String> productList = new ArrayList<String>();
				for (int i = 0; i < productIdsArray.length(); i++) {
					JSONObject pObj = productIdsArray.getJSONObject(i);
					String productId = pObj.getString("productId");
					productList.add(productId);
				}
				GooglePlaySdk.getInstance().getSkuDetails(m_Activity,
						productList, new GooglePlaySdk.FinishedListener<ArrayList<String>>() {
							@Override
							public void onFinished(int code, String message, ArrayList<String> priceList) {
								// Only code 0 sends a reply to the game; any other code ends the
								// request with no message, so the caller gets no answer.
								if (code == 0) {
									// The price list is serialised to a JSON string and sent as
									// param1 to SDKManager.OnGetVoucherRealTimeInfoAll.
									final String resultJsonString = BeldelinUtil.listToJson(priceList);
									try {
										JSONObject messageObj = new JSONObject();
										messageObj.put("tableName", "SDKManager");
										messageObj.put("functionName", "OnGetVoucherRealTimeInfoAll");
										messageObj.put("param1", resultJsonString);
										UnityPlayer.UnitySendMessage("LuaSvrProxy", "JavaCallLuaFunction", messageObj.toString());
									} catch (JSONException e) {
										Log.e("MobpalUtil", "GetVoucherRealTimeInfoAll: UnitySendMessage Error" + message);
									}
								}
							}
						});
			}
		} catch (Exception e) {
			Log.e("MobpalUtil", "GetVoucherRealTimeInfoAll Error");
		}
		return "async";
	}

	static public String GetPayChannel(String reserve) {
		// Reads the "Beldelin.payChannel" entry from the package metadata; reserve is unused.
		return SparkTools.GetPackageMetaData("Beldelin.payChannel");
	}

	static public String TestLuaCallJavaFunction(String str) {
		Log.e("MobpalUtil", "TestLuaCallJavaFunction:" + str);
		// Echoes its input so the round trip from the game can be checked.
		return str;
	}

	static public void TestLuaCallJavaFunctionVoid() {
		Log.e("MobpalUtil", "TestLuaCallJavaFunctionVoid:");
	}

	static public void LuaCallJavaFunctionVoid(String paramJson) {
		LuaCallJavaFunction(paramJson);
	}

	static public String LuaCallJavaFunctionString(String paramJson) {
		Object result = LuaCallJavaFunction(paramJson);
		// The typed wrappers rely on LuaCallJavaFunction's raw result: it is null after any
		// failure or for a void target, and toString or unboxing then throws NullPointerException.
		return result.toString();
	}
	static public int LuaCallJavaFunctionInt(String paramJson) {
		Object result = LuaCallJavaFunction(paramJson);
		// The cast must match the boxed type the target returns: a method returning int yields
		// Integer, so calling LuaCallJavaFunctionLong on it throws ClassCastException.
		return (Integer) result;
	}
	static public boolean LuaCallJavaFunctionBool(String paramJson) {
		Object result = LuaCallJavaFunction(paramJson);
		return (Boolean) result;
	}
	static public long LuaCallJavaFunctionLong(String paramJson) {
		Object result = LuaCallJavaFunction(paramJson);
		return (Long) result;
	}
	static public float LuaCallJavaFunctionFloat(String paramJson) {
		Object result = LuaCallJavaFunction(paramJson);
		return (Float) result;
	}

	static public double LuaCallJavaFunctionDouble(String paramJson) {
		Object result = LuaCallJavaFunction(paramJson);
		return (Double) result;
	}

	/**
	 * Input shape is
	 * {"class":"a.b.C","function":"f","arguments":[{"java.lang.String":"x"},{"android.content.Context":""}]};
	 * each argument key is a fully qualified class name giving the parameter type, and its value
	 * is the argument.
	 */
	static public Object LuaCallJavaFunction(String paramJson) {
		String className = "";
		String methodName = "";
		List<Class<?>> paramTypes = new ArrayList<Class<?>>();
		List<Object> realParams = new ArrayList<Object>();
		Object result = null;
		try {
			JSONObject parObj = BeldelinUtil.parseJson(paramJson);
			className = parObj.getString("class");
			methodName = parObj.getString("function");

			// getJSONArray throws when "arguments" is missing, so a call with no parameters still
			// needs an empty array.
			JSONArray arguments = parObj.getJSONArray("arguments");
			if (arguments != null) {
				for (int i = 0; i < arguments.length(); i++) {
					JSONObject arguObj = arguments.getJSONObject(i);
					if (arguObj != null) {
						Iterator<String> iterator = arguObj.keys();
						// Every key in an argument object adds one parameter; one key per object
						// keeps the parameter order fixed by the array.
						while (iterator.hasNext()) {
							String currentKey = iterator.next();
							// Class.forName cannot load primitive names such as "int", so targets
							// called this way need reference parameter types like
							// java.lang.Integer.
							Class<?> arguClass = Class.forName(currentKey);
							paramTypes.add(arguClass);
							// A Context parameter gets the shared activity in place of the JSON
							// value, which is ignored.
							if(currentKey.equals("android.content.Context")) {
								realParams.add(m_Activity);
							} else {
								realParams.add(arguObj.get(currentKey));
							}
						}
					}
				}
			}

			Class<?> targetClass = Class.forName(className);
			Class<?>[] paramTypesArray = new Class[paramTypes.size()];
			Object[] realParamArray = new Object[paramTypes.size()];
			paramTypes.toArray(paramTypesArray);
			realParams.toArray(realParamArray);
			// getDeclaredMethod matches the exact parameter types and sees only methods declared
			// on that class itself, not inherited ones.
			Method targetMethod = targetClass.getDeclaredMethod(methodName, paramTypesArray);
			// The receiver is null, so only static methods work; an instance method throws and
			// ends up in the catch.
			result = targetMethod.invoke(null, realParamArray);
			Log.d("MobpalUtil", "LuaCallJavaFunction OK");
		} catch (Exception e) {
			Log.e("MobpalUtil", "LuaCallJavaFunction Error");
			e.printStackTrace();
		}
		// Returns the invoked method's result, or null after any failure in parsing, lookup or
		// invocation.
		return result;
	}
}
