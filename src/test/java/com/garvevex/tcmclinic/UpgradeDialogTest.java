/*
 * Tests the Upgrade menu item of MainActivity under Robolectric, using a hand-written
 * BillingClient that the test injects into the activity by reflection. startWith launches the app
 * through TestApp and then overwrites the activity's billingClient field. openUpgrade selects the
 * menu item and checks that an "Upgrade" dialog is showing. upgradeEnabled inflates the real main
 * menu and runs onPrepareOptionsMenu on it. TestBilling answers each query inside the call, using
 * its public fields, and records the SKU query and flow params it receives. The tests can
 * therefore assert both what the app sent and how it reacted.
 */
package com.garvevex.tcmclinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Upgrade menu item and its dialog, with a billing client of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {
    /**
     * Purchase JSON for the premium product with one %d placeholder for the purchase state.
     * String.format(PREMIUM_JSON, 0), as in the restore test, gives "purchaseState":0.
     */
    static final String PREMIUM_JSON = "{\"productId\":\"garvevex.premium\",\"purchaseToken\":\"t\","
            + "\"purchaseState\":%d,\"acknowledged\":true}";

    /** A store that is connected and answers with what the test puts in its fields. */
    static class TestBilling extends BillingClient {
        /**
         * Response code for history queries. 0 is BillingResponseCode.OK, and a test switches it
         * to SERVICE_UNAVAILABLE to drive the restore failure path.
         */
        int historyCode = 0;
        List<PurchaseHistoryRecord> history = new ArrayList<>();
        List<Purchase> owned = new ArrayList<>();
        /**
         * The params of the last SKU query and the last launched flow. Both stay null until the
         * app makes those calls.
         */
        SkuDetailsParams skuQuery;
        BillingFlowParams launched;

        @Override public boolean isReady() { return true; }
        /**
         * Calls the listener before returning, so the app's restore handling has run by the time
         * the button click returns.
         */
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) {
            l.onPurchaseHistoryResponse(result(historyCode), history);
        }
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
            l.onQueryPurchasesResponse(result(0), owned);
        }
        /**
         * Records the query, then answers with a single SkuDetails for the premium product. The
         * SkuDetails constructor declares a JSON exception, so it is rethrown as AssertionError
         * and fails the test.
         */
        @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
            skuQuery = params;
            try {
                l.onSkuDetailsResponse(result(0), Collections.singletonList(new SkuDetails(
                        "{\"productId\":\"garvevex.premium\",\"type\":\"inapp\",\"price\":\"$1\"}")));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        /**
         * Records the params and reports ITEM_ALREADY_OWNED instead of launching anything, so the
         * test exercises the app's handling of that code.
         */
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            launched = params;
            return result(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        /**
         * The overrides from here on only fill BillingClient's abstract methods: they report
         * connected and supported, return fixed values or do nothing.
         */
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public BillingResult isFeatureSupported(String feature) { return result(0); }
        @Override public Purchase.PurchasesResult queryPurchases(String type) { return null; }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { }
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { }
        @Override public void endConnection() { }
        @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p,
                PriceChangeConfirmationListener l) { }
        @Override public void startConnection(BillingClientStateListener l) { }

        /**
         * Builds a BillingResult that carries only a response code; no debug message is set.
         */
        static BillingResult result(int code) {
            return BillingResult.newBuilder().setResponseCode(code).build();
        }
    }

    /** Starts the app and puts the test's billing client where connectBilling put the real one. */
    static MainActivity startWith(TestBilling billing) throws Exception {
        // The app starts first with its own client, and the field is replaced afterwards. Later
        // menu actions therefore see TestBilling.
        MainActivity activity = TestApp.start();
        // The name must match MainActivity's field, or getDeclaredField throws
        // NoSuchFieldException and the test errors.
        Field field = MainActivity.class.getDeclaredField("billingClient");
        field.setAccessible(true);
        field.set(activity, billing);
        return activity;
    }

    /** Whether the app's onPrepareOptionsMenu leaves Upgrade enabled in the main menu. */
    static boolean upgradeEnabled(MainActivity activity) {
        // RoboMenu holds the inflated items without an action bar. onPrepareOptionsMenu then
        // applies the app's enable rules to them.
        Menu menu = new RoboMenu(activity);
        activity.getMenuInflater().inflate(R.menu.menu_main, menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_upgrade).isEnabled();
    }

    private static AlertDialog openUpgrade(MainActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_upgrade));
        // The cast throws ClassCastException if the latest dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Upgrade", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void upgradeOpensWithReadyStoreAndNotOnPremium() throws Exception {
        MainActivity activity = startWith(new TestBilling());
        AlertDialog dialog = openUpgrade(activity);
        // In the free state the dialog offers Restore purchase as its neutral button; Cancel
        // closes it.
        assertEquals("Restore purchase", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());

        TestApp.setPremium();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_upgrade));
        // Once the app is premium, no new dialog appears: the latest dialog is still the one
        // closed above, and a toast is shown instead.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals("You already have the premium version.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void continueLaunchesPremiumFlowAndTakesAlreadyOwnedAsPremium() throws Exception {
        TestBilling billing = new TestBilling();
        MainActivity activity = startWith(billing);
        openUpgrade(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks the app posted to the main looper after Continue, including the SKU query
        // and the flow launch.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("garvevex.premium"), billing.skuQuery.getSkusList());
        assertEquals("inapp", billing.skuQuery.getSkuType());
        // zzj() is BillingFlowParams' list of SkuDetails in billing 4.0.0 (it has no public getter).
        assertEquals("garvevex.premium", billing.launched.zzj().get(0).getSku());
        // After ITEM_ALREADY_OWNED the app is expected to report itself busy and to disable
        // Upgrade in the menu.
        assertTrue(MyApplication.getInstance().isBusy());
        assertEquals("You already have the premium version.", ShadowToast.getTextOfLatestToast());
        assertFalse(upgradeEnabled(activity));
    }

    @Test
    public void restoreSaysNotFoundForUnverifiedRecordAndFailsOnError() throws Exception {
        TestBilling billing = new TestBilling();
        // A premium record with purchase state 0, passed to PurchaseHistoryRecord with the given
        // string as its signature. The test expects restore to report no purchase for it.
        billing.history.add(new PurchaseHistoryRecord(String.format(PREMIUM_JSON, 0), "c2lnbmF0dXJl"));
        MainActivity activity = startWith(billing);
        openUpgrade(activity).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("No purchase found.", ShadowToast.getTextOfLatestToast());
        assertFalse(MyApplication.getInstance().isBusy());

        // The second restore sees a failed history query and must show the failure message and
        // clear the busy flag.
        billing.historyCode = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
        openUpgrade(activity).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("Failed to restore the purchase.", ShadowToast.getTextOfLatestToast());
        assertFalse(MyApplication.getInstance().isBusy());
    }
}
