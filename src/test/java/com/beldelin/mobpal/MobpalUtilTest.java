/*
 * Exercises the static helpers of MobpalUtil inside a Robolectric activity. Each test sets
 * platform state through shadows before a call, then reads the result back from a shadow, the
 * window or the log. A new MobpalActivity is built before each test, and calls that take no
 * context still see settings made on it. Failures are checked through log lines under two tags,
 * not through thrown exceptions.
 */
package com.beldelin.mobpal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.beldelin.mobpal.Util.PushService;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class MobpalUtilTest {
    private MobpalActivity a;

    @Before
    public void launch() {
        // The activity is built up to the resumed state before every test.
        a = Robolectric.buildActivity(MobpalActivity.class).setup().get();
    }

    private String logs() {
        // Joins the entries of both tags into one string, so a test can search both of them with a
        // single contains.
        return ShadowLog.getLogsForTag("MobpalUtil").toString() + ShadowLog.getLogsForTag("FirebaseAnalytics");
    }

    @Test
    public void deviceInfo() {
        // The telephony shadow reports this id, and GetIMEI must return it unchanged.
        shadowOf(a.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        assertEquals("Mobpal", MobpalUtil.GetAppName(a));
        assertEquals("356938035643809", MobpalUtil.GetIMEI(a));
        assertEquals(Build.MODEL, MobpalUtil.GetSystemModel());
        assertEquals(Build.BRAND, MobpalUtil.GetDeviceBrand());
    }

    @Test
    public void network() {
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        // Half of full signal maps to the level 2 asserted below.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        shadowOf(a.getSystemService(WifiManager.class)).setConnectionInfo(info);
        assertTrue(MobpalUtil.IsWIFI(a));
        assertEquals("Home", MobpalUtil.GetWifiName(a));
        assertEquals(2, MobpalUtil.GetWIFISignalStrength(a));
        // A single default LTE cell gives 4 while the coarse location permission is missing and 0
        // once it is granted, so the result depends on that permission.
        shadowOf(a.getSystemService(TelephonyManager.class)).setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoLteBuilder.newBuilder().build()));
        assertEquals(4, MobpalUtil.GetTeleSignalStrength(a));
        shadowOf(a).grantPermissions(MobpalUtil.ACCESS_COARSE_LOCATION);
        assertEquals(0, MobpalUtil.GetTeleSignalStrength(a));
    }

    @Test
    public void notificationsComeAfterTheDelayRepeatInPlaceAndClear() throws Exception {
        // The numeric arguments differ: 0 and 300 for the first push, 400 and 60000 for the
        // second. The repeat check below needs the first notification to be replaced within about
        // two seconds.
        MobpalUtil.pushNotification(0, 300, "Come back", "Energy is full", "app", "app_icon", "com.beldelin.mobpal");
        MobpalUtil.pushNotification(400, 60000, "Gift", "A gift waits", "app", "app_icon", "com.beldelin.mobpal");
        MobpalUtil.startNotification();
        // startNotification only requests the service; the test takes the started intent and runs
        // create and one start command itself.
        Robolectric.buildService(PushService.class, shadowOf(a.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        ShadowNotificationManager nm = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
        // Polls up to 100 times at 20 ms each, about two seconds, until both notifications are
        // posted.
        for (int i = 0; i < 100 && nm.size() < 2; i++) Thread.sleep(20);
        Notification first = nm.getNotification(0);
        // A new Notification object at index 0, while the count stays at 2, means the first push
        // was posted again in its slot, not added beside it.
        for (int i = 0; i < 100 && nm.getNotification(0) == first; i++) Thread.sleep(20);
        assertNotSame(first, nm.getNotification(0));
        assertEquals(2, nm.size());
        Notification gift = nm.getNotification(1);
        // The title comes from the fourth argument and the text from the third.
        assertEquals("A gift waits", gift.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gift", gift.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_icon, gift.getSmallIcon().getResId());
        MobpalUtil.cleanAllNotification();
        // The pause gives the clear time to take effect; the count must reach zero, including the
        // repeating push.
        Thread.sleep(700);
        assertEquals(0, nm.size());
    }

    @Test
    public void brightness() {
        Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 90);
        assertEquals(90, MobpalUtil.getScreenBrightness());
        assertTrue(MobpalUtil.setScreenBrightness("128"));
        // 128 on the 0 to 255 brightness scale gives 128 / 255, about 0.502, as the window
        // brightness.
        assertEquals(0.502f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        MobpalUtil.setScreenBrightness("0");
        // 0 does not set zero brightness; the window goes to -1, the value that leaves brightness
        // to the system setting.
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0f);
        MobpalUtil.startAutoBrightness();
        assertTrue(MobpalUtil.isAutoBrightness());
        MobpalUtil.stopAutoBrightness();
        assertFalse(MobpalUtil.isAutoBrightness());
    }

    @Test
    public void firebaseAnalyticsLogsTheSelection() {
        MobpalUtil.FirebaseAnalytics("{\"itemId\":\"1\",\"itemName\":\"Gem\",\"contentType\":\"shop\"}");
        // This request gives only itemId, so it must log an error and no event, which the next
        // asserts check.
        MobpalUtil.FirebaseAnalytics("{\"itemId\":\"2\"}");
        assertTrue(logs().contains("logEvent select_content content_type=shop item_id=1 item_name=Gem"));
        assertFalse(logs().contains("item_id=2"));
        assertTrue(logs().contains("FirebaseAnalytics Error"));
    }

    @Test
    public void payChannelIsTheSetting() {
        // An empty argument still returns the configured channel name.
        assertEquals("onestore", MobpalUtil.GetPayChannel(""));
    }

    @Test
    public void reflectionBridge() {
        // The request names a class, a static method and a list of one-key objects that map a
        // parameter type to a value; here the Context value is the string ignored, yet the app
        // name still comes back.
        assertEquals("Mobpal", MobpalUtil.LuaCallJavaFunctionString(call("com.beldelin.mobpal.MobpalUtil", "GetAppName", "{\"android.content.Context\":\"ignored\"}")));
        assertEquals(42, MobpalUtil.LuaCallJavaFunctionInt(call("java.lang.Integer", "valueOf", "{\"java.lang.String\":\"42\"}")));
        assertTrue(MobpalUtil.LuaCallJavaFunctionBool(call("java.lang.Boolean", "valueOf", "{\"java.lang.String\":\"true\"}")));
        // A missing class and a request typed as int both return null, with the failure logged
        // under the tag instead of thrown.
        assertNull(MobpalUtil.LuaCallJavaFunction(call("no.such.Clazz", "x", "")));
        assertNull(MobpalUtil.LuaCallJavaFunction(call("java.lang.Integer", "valueOf", "{\"int\":1}")));
        assertTrue(logs().contains("LuaCallJavaFunction Error"));
        assertTrue(MobpalUtil.IsClassPresent("com.beldelin.mobpal.MobpalUtil"));
        assertFalse(MobpalUtil.IsClassPresent("no.such.Clazz"));
        // An empty class name counts as absent.
        assertFalse(MobpalUtil.IsClassPresent(""));
        assertEquals("hi", MobpalUtil.TestLuaCallJavaFunction("hi"));
        MobpalUtil.TestLuaCallJavaFunctionVoid();
        assertTrue(logs().contains("TestLuaCallJavaFunctionVoid:"));
    }

    /**
     * The argument is placed raw inside the array brackets, so an empty string gives an empty
     * arguments list.
     */
    private static String call(String cls, String function, String argument) {
        return "{\"class\":\"" + cls + "\",\"function\":\"" + function + "\",\"arguments\":[" + argument + "]}";
    }

    @Test
    public void xgPushCallsParseAndLogWithFixedAnswers() {
        // The account and tag calls log the value they parsed; for the channel and delete inputs
        // below, error lines are logged instead.
        MobpalUtil.XGPushBindAccount("{\"accountId\":\"acc1\"}");
        MobpalUtil.XGPushSetTag("{\"tagName\":\"vip\"}");
        MobpalUtil.XGPushCreateNotificationChannel("{\"channelId\":\"c\",\"channelName\":\"n\",\"enableVibration\":true,\"enableLights\":true,\"enableSound\":true}");
        MobpalUtil.XGPushDelAccount("{}");
        assertTrue(logs().contains("PushBindAccount: acc1"));
        assertTrue(logs().contains("XGPushSetTag: vip"));
        assertTrue(logs().contains("XGPushCreateNotificationChannel Error"));
        assertTrue(logs().contains("XGPushDelAccount Error"));
        // These calls return fixed values for the inputs given here.
        assertEquals("", MobpalUtil.XGPushGetToken(""));
        assertFalse(MobpalUtil.IsQQAppInstalled(""));
        assertFalse(MobpalUtil.GotoAPPRating(a, ""));
    }
}
