/*
 * Runs UmfIAP.purchase with three pay types through a Robolectric MobpalActivity and StubServer.
 * "wx" and "alipay" start BeldelinActivityUtil.HostActivity, which host launches. Unpaid "wx"
 * closes with code 1 and finishes the host; with UmfPayment.paid set, "alipay" reports the order
 * id and then success. "h5" opens a VIEW intent whose query, sent to the server API, shows the
 * amount.
 */
package com.beldelin.platform.android.umfPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.beldelin.Await;
import com.beldelin.StubServer;
import com.beldelin.mobpal.MobpalActivity;
import com.beldelin.mobpal.MobpalUtil;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.common.BeldelinActivityUtil;
import com.umf.pay.plugin.UmfPayment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UmfIAPTest {
    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Test
    public void purchasePaysInTheHostActivityOrOpensThePayPage() throws Exception {
        Activity activity = Robolectric.buildActivity(MobpalActivity.class).setup().get();
        MobpalUtil.LoginWithFaceBook("");
        Await.lua("OnLoginRet");
        Await.purchases();
        UmfIAP.purchase(activity, "Gems", "600", "wx");
        Activity host = host();
        assertEquals("1 umf purchase finish;", Await.closed());
        assertTrue(host.isFinishing());
        UmfPayment.paid = true;
        try {
            UmfIAP.purchase(activity, "Gems", "600", "alipay");
            host();
            // Both messages come in one close, split by ";", order id first.
            assertEquals("0 " + Beldelin.getPartenersOrderId() + ";0 umf purchase success;", Await.closed());
        } finally {
            // Resets the static switch even when an assertion fails, so later purchases run
            // unpaid.
            UmfPayment.paid = false;
        }
        UmfIAP.purchase(activity, "Gems", "600", "h5");
        assertEquals("0 open h5 payment windows;", Await.closed());
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page's query string is replayed as an API request; 600 units appear as "Amount:
        // 600".
        assertTrue(Await.api(page.getData().getQuery()).contains("Amount: 600<"));
    }

    // Android's part: launch the host activity that the purchase started.
    private static Activity host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = null;
        // Polls up to 200 steps; if nothing was started, intent stays null and getComponent
        // throws.
        for (int i = 0; i < 200 && intent == null; i++, Await.step()) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(BeldelinActivityUtil.HostActivity.class.getName(), intent.getComponent().getClassName());
        // Building with the captured intent gives the host the extras the purchase put in it.
        return Robolectric.buildActivity(BeldelinActivityUtil.HostActivity.class, intent).setup().get();
    }
}
