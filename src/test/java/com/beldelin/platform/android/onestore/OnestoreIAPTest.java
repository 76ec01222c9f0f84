/*
 * Walks OnestoreIAP through a Robolectric MobpalActivity and StubServer. An empty product id fails
 * at order creation, and a cancelled store screen closes with -7. With PurchaseClient.paid set, an
 * OK result finishes the purchase and the server keeps its payload. A paid purchase left without a
 * result is replayed when a new MobpalActivity starts.
 */
package com.beldelin.platform.android.onestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.beldelin.Await;
import com.beldelin.StubServer;
import com.beldelin.mobpal.MobpalActivity;
import com.beldelin.mobpal.MobpalUtil;
import com.beldelin.platform.android.Beldelin;
import com.onestore.iap.api.PurchaseClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OnestoreIAPTest {
    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Test
    public void purchaseGoesThroughTheStoreScreen() throws Exception {
        ActivityController<MobpalActivity> run = Robolectric.buildActivity(MobpalActivity.class).setup();
        MobpalActivity activity = run.get();
        Await.step();
        // Setup must have written its first MobpalActivity log with the initOnestore:0: prefix.
        assertTrue(ShadowLog.getLogsForTag("MobpalActivity").get(0).msg.startsWith("initOnestore:0:"));
        MobpalUtil.LoginWithFaceBook("");
        Await.lua("OnLoginRet");
        Await.purchases();
        OnestoreIAP iap = OnestoreIAP.getInstance(activity);
        iap.purchase(activity, "", "Gems");
        assertEquals("-1 onestore create order error;", Await.closed());
        iap.purchase(activity, "gems_60", "Gems");
        shadowOf(activity).receiveResult(store(activity), Activity.RESULT_CANCELED, null);
        assertEquals("-7 purchase:user canceled;", Await.closed());
        // paid is a static switch read by later purchases; the finally resets it so other tests
        // see it false.
        PurchaseClient.paid = true;
        try {
            iap.purchase(activity, "gems_60", "Gems");
            shadowOf(activity).receiveResult(store(activity), Activity.RESULT_OK, new Intent());
            assertEquals("0 Purchase finished.;", Await.closed());
            // The kept payload is the partner order id plus "___1001", the same string store
            // checks in the intent.
            assertTrue(Await.api("act=stub.records&kind=purchase").contains(Beldelin.getPartenersOrderId() + "___1001"));
            // paid while the game went away: the next start replays it
            iap.purchase(activity, "gems_60", "Gems");
            // The purchase screen is started but gets no result before destroy, so the paid
            // purchase stays unfinished.
            store(activity);
            run.destroy();
        } finally {
            PurchaseClient.paid = false;
        }
        Robolectric.buildActivity(MobpalActivity.class).setup();
        // Only the setup of a fresh activity happens before this check, so that setup alone must
        // finish the pending purchase.
        assertEquals("0 Purchase finished.;", Await.closed());
        assertTrue(Await.api("act=stub.records&kind=purchase").contains(Beldelin.getPartenersOrderId() + "___1001"));
    }

    private static Intent store(MobpalActivity activity) throws Exception {
        ShadowActivity.IntentForResult started = null;
        // Steps up to 200 times until an activity was started for result; if none was, started
        // stays null and the next line throws NullPointerException.
        for (int i = 0; i < 200 && started == null; i++, Await.step()) {
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals("com.onestore.iap.PURCHASE", started.intent.getAction());
        assertEquals(1000, started.requestCode);
        assertEquals(Beldelin.getPartenersOrderId() + "___1001", started.intent.getStringExtra("payload"));
        return started.intent;
    }
}
