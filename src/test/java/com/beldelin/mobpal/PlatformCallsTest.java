/*
 * Drives the login, phone binding, share and price calls of MobpalUtil against a local stub
 * server. Each asynchronous answer is awaited as a call into Lua through Await. Before every test
 * a random device id is stored before the activity is built, so the server sees a new user; the
 * phone test relies on this when it expects an unbound account. The server is started once for the
 * whole class.
 */
package com.beldelin.mobpal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.beldelin.Await;
import com.beldelin.StubServer;
import com.beldelin.platform.android.Beldelin;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlatformCallsTest {
    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Before
    public void start() {
        // a new device, so a new user
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        Robolectric.buildActivity(MobpalActivity.class).setup();
    }

    @Test
    public void faceBookLoginReachesLuaWithIndulgeTime() throws Exception {
        MobpalUtil.LoginWithFaceBook("");
        // The answer arrives as a Lua call whose param1 is 0 on success, param3 holds the user id
        // and param4 ends with the login kind.
        JSONObject ret = Await.lua("OnLoginRet");
        assertEquals("SDKManager", ret.getString("tableName"));
        assertEquals("0", ret.getString("param1"));
        assertEquals(Beldelin.getUserId(), ret.getString("param3"));
        assertTrue(ret.getString("param4").endsWith("@facebook"));
        int left = MobpalUtil.GetIndulgeTime("");
        // A new user starts with three hours, so the value must lie between 3 * 3600 - 60 = 10740
        // and 10800 seconds, which allows one minute to pass.
        assertTrue(left > 3 * 3600 - 60 && left <= 3 * 3600);
    }

    @Test
    public void googlePlayLoginReachesLua() throws Exception {
        MobpalUtil.LoginWithGooglePlay("");
        JSONObject ret = Await.lua("OnLoginRet");
        assertEquals("0", ret.getString("param1"));
        assertTrue(ret.getString("param4").endsWith("@google"));
    }

    @Test
    public void phoneIsBoundWithTheTextedCode() throws Exception {
        String phone = "60123456789";
        MobpalUtil.LoginWithFaceBook("");
        Await.lua("OnLoginRet");
        assertTrue(MobpalUtil.IsNeedBindPhone());
        MobpalUtil.SendVerifyCodeWithPhoneNumber(phone);
        assertEquals("0", Await.lua("OnSendPhoneVerificationCodeRet").getString("param1"));
        String code = null;
        // The stub server prints each texted code into this JVM's output; the loop keeps the last
        // match, so an older code sent to the same number is not used.
        for (Matcher m = Pattern.compile("SMS to " + phone + ": (\\d+)").matcher(StubServer.output()); m.find(); ) {
            code = m.group(1);
        }
        assertNotNull("the server must print to this JVM", code);
        // A code with a leading x must not bind, and an empty number fails with its own message;
        // the account still needs binding after both.
        MobpalUtil.BindPhoneWithPhoneNumber(phone, "x" + code);
        assertNotEquals("0", Await.lua("OnBindPhoneVerificationCodeRet").getString("param1"));
        MobpalUtil.BindPhoneWithPhoneNumber("", code);
        assertEquals("phone number is empty", Await.lua("OnBindPhoneVerificationCodeRet").getString("param2"));
        assertTrue(MobpalUtil.IsNeedBindPhone());
        MobpalUtil.BindPhoneWithPhoneNumber(phone, code);
        assertEquals("0", Await.lua("OnBindPhoneVerificationCodeRet").getString("param1"));
        assertFalse(MobpalUtil.IsNeedBindPhone());
    }

    @Test
    public void faceBookShareReachesTheShareDialog() throws Exception {
        MobpalUtil.FaceBookShare("{\"shareLink\":\"http://game.example/s\"}");
        // Await.step gives the share time to reach its dialog, which logs the link under its own
        // tag.
        Await.step();
        assertEquals("share http://game.example/s", ShadowLog.getLogsForTag("ShareDialog").get(0).msg);
    }

    @Test
    public void voucherPricesOfKnownProductsReachLua() throws Exception {
        // The call returns async at once. The prices arrive later in Lua, keyed by product id,
        // with unknown ids left out, so three requested ids give two entries.
        assertEquals("async", MobpalUtil.GetVoucherRealTimeInfoAll("{\"productIds\":[{\"productId\":\"gems_60\"},"
                + "{\"productId\":\"gems_300\"},{\"productId\":\"nope\"}]}"));
        JSONObject prices = new JSONObject(Await.lua("OnGetVoucherRealTimeInfoAll").getString("param1"));
        assertEquals(2, prices.length());
        assertEquals("$0.99", prices.getString("gems_60"));
        assertEquals("$4.99", prices.getString("gems_300"));
        MobpalUtil.GetVoucherRealTimeInfoAll("{\"productIds\":[{\"productId\":\"nope\"}]}");
        // Asking only for unknown ids gives an empty object, not an error.
        assertEquals("{}", Await.lua("OnGetVoucherRealTimeInfoAll").getString("param1"));
    }
}
