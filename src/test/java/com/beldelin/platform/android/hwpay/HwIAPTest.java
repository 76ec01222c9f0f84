/*
 * Checks, under Robolectric against the local StubServer, that HwIAP.purchase takes the amount as
 * whole units. A "1999" order shows 19.99 on its pay page and closes with -4. After the same
 * Facebook uid logs in again through the API, the next purchase closes with -1 and a "not logged
 * in" toast.
 */
package com.beldelin.platform.android.hwpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.net.Uri;

import com.beldelin.Await;
import com.beldelin.StubServer;
import com.beldelin.mobpal.MobpalActivity;
import com.beldelin.mobpal.MobpalUtil;
import com.beldelin.platform.android.Beldelin;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HwIAPTest {
    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Test
    public void purchaseOrdersTheAmountInUnitsAndEndsUnpaid() throws Exception {
        Activity activity = Robolectric.buildActivity(MobpalActivity.class).setup().get();
        MobpalUtil.LoginWithFaceBook("");
        Await.lua("OnLoginRet");
        Await.purchases();
        try {
            // A price with a point and currency sign throws NumberFormatException, which the empty
            // catch accepts; fail() runs only if purchase returns.
            HwIAP.purchase(activity, "Gems", "19.99$");
            fail();
        } catch (NumberFormatException e) {
        }
        HwIAP.purchase(activity, "Gems", "1999");
        assertEquals("-4 HW pay cancel;", Await.closed());
        // 1999 units appear as "Amount: 19.99", so the amount is read as hundredths.
        assertTrue(Await.api("act=pay.page&order_id=" + Beldelin.getPartenersOrderId()).contains("Amount: 19.99<"));
        // the account logs in elsewhere: this token no longer makes orders
        String uid = Beldelin.getUname().replace("@facebook", "");
        Await.api("act=user.thirdLogin&type=facebook&auth=" + Uri.encode("{\"uid\":\"" + uid + "\"}"));
        HwIAP.purchase(activity, "Gems", "1999");
        assertEquals("-1 HwPurchase create order error;", Await.closed());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not logged in"));
    }
}
