/*
 * Robolectric tests of in-app billing as the game sees it. Each test launches AppActivity with an
 * InAppBillingService supplied by the test, or with none, then asserts on lines in the
 * "cocos2dcpp" and "In App Billing" logs and on the intent sender the activity recorded. The game
 * must unlock the product only when the store reports it as owned, never after a cancel or a
 * failed signature check.
 */
package com.zalnelor.tools;

import static com.zalnelor.tools.GameHost.REMOVE_ADS;
import static com.zalnelor.tools.GameHost.launch;
import static com.zalnelor.tools.GameHost.log;
import static com.zalnelor.tools.GameHost.store;
import static com.zalnelor.tools.GameHost.waitForLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.zalnelor.cityrallyracing2014.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    /**
     * The game-log line that marks the product as unlocked.
     */
    private static final String UNLOCKED = "unlockInAppBillingProduct: " + REMOVE_ADS;

    /** The store as a paying user meets it: the product is already owned. Only tests set it so. */
    private static class PaidStore extends InAppBillingService
    {
        PaidStore()
        {
            super(RuntimeEnvironment.getApplication());
            addProduct(REMOVE_ADS, "€1.99", "Remove ads");
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload)
        {
            // Every buy request gets code 7, which IabHelper hands to the purchase listener as a
            // failed result; the test expects the game to unlock anyway.
            return response(7);
        }
    }

    @Test
    public void priceReachesTheGameAtStartAndNothingIsUnlocked()
    {
        launch();
        // The price from the default store must reach the game once setup and the details query
        // finish.
        assertTrue(log("cocos2dcpp").contains("setRemoveAdsPriceString: €1.99"));
        assertFalse(log("cocos2dcpp").contains(UNLOCKED));
    }

    @Test
    public void purchaseRunsOneFlowAndEndsCancelledWithoutUnlocking()
    {
        AppActivity activity = launch().get();
        InAppBilling.purchaseProductID(REMOVE_ADS);
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(buy);
        assertEquals(InAppBilling.RC_REQUEST, buy.requestCode);
        InAppBilling.purchaseProductID(REMOVE_ADS);
        // A second purchase call while the first flow is open must not start another intent
        // sender, so the last request is still the same object.
        assertSame(buy, shadowOf(activity).getLastIntentSenderRequest());

        // A cancel with null data maps to code -1005 before the data is read, which is the code in
        // the expected log line.
        shadowOf(activity).callOnActivityResult(buy.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(log("In App Billing").contains("**** Error: Error purchasing: IabResult: Purchase cancelled. (response -1005)"));
        // This line shows that handleActivityResult claimed the result.
        assertTrue(log("In App Billing").contains("onActivityResult handled by IABUtil."));
        assertFalse(log("cocos2dcpp").contains(UNLOCKED));
    }

    @Test
    public void alreadyOwnedAnswerUnlocks()
    {
        launch(new PaidStore());
        InAppBilling.purchaseProductID(REMOVE_ADS);
        assertTrue(log("cocos2dcpp").contains(UNLOCKED));
    }

    @Test
    public void setupFailsInTheLogWithNoBillingServiceInstalled()
    {
        // Built without installing a billing service, so setup fails before binding and reports
        // code 3.
        Robolectric.buildActivity(AppActivity.class).setup();
        assertTrue(log("In App Billing").contains(
                "**** Error: Problem setting up in-app billing: IabResult: Billing service unavailable on device. (response 3)"));
    }

    @Test
    public void ownedPurchaseWithABadSignatureUnlocksNothing()
    {
        InAppBillingService forged = new InAppBillingService(RuntimeEnvironment.getApplication())
        {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token)
            {
                Bundle answer = response(0);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(
                        "{\"productId\":\"" + REMOVE_ADS + "\",\"developerPayload\":\"cityrally2014-removeads-payload\"}")));
                // This signature does not verify against the app's key, so queryPurchases stops
                // with -1003.
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList("Zm9yZ2Vk")));
                return answer;
            }
        };
        // Installed before the activity is built, so setup binds to this service.
        GameHost.installBillingService(forged);
        Robolectric.buildActivity(AppActivity.class).setup();
        // Waits for the log line because the inventory query runs on a background thread and
        // reports later.
        waitForLog("In App Billing", "**** Error: Failed to query inventory: IabResult: "
                + "Signature verification failed for an owned item. (response -1003)");
        assertFalse(log("cocos2dcpp").contains(UNLOCKED));
    }
}
