/*
 * Covers the premium state from both ends: a start with the real billing client and no licence key
 * stays in trial, and purchases that are pending or fail signature checks unlock nothing. A shadow
 * factory also hands the app a fake Play update manager that reports an update ready. Through it
 * the test follows the flexible update from the confirmation through download and install,
 * checking that listeners are registered and then removed. isBusy reports the premium state
 * throughout, as TestApp.setPremium sets it.
 */
package com.garvevex.tcmclinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.garvevex.tcmclinic.UpgradeDialogTest.TestBilling;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import security.Security;

/** Start in trial, purchases that do not count, the licence key and the update check. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    private static Purchase purchase(int jsonState) throws Exception {
        // The JSON template takes the purchase state. The tests assert that 4 gives PENDING and 0
        // gives PURCHASED. The signature is fixed and cannot verify.
        return new Purchase(String.format(UpgradeDialogTest.PREMIUM_JSON, jsonState), "c2lnbmF0dXJl");
    }

    @Test
    public void startsInTrialWithRealBillingAndNoKey() throws Exception {
        MainActivity activity = TestApp.start();
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs the start-up work, the app is still in trial.
        assertFalse(MyApplication.getInstance().isBusy());
        // The Upgrade item is enabled while in trial.
        assertTrue(UpgradeDialogTest.upgradeEnabled(activity));
        // The real client is not ready here: Upgrade opens nothing.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_upgrade));
        assertNull(ShadowDialog.getLatestDialog());

        // No key: nothing verifies, not even a well-formed purchase.
        assertNull(MyApplication.getInstance().getAppLicenceKey());
        Purchase bought = purchase(0);
        // Without a licence key verifyPurchase fails even for a purchased, well-formed purchase.
        assertFalse(Security.verifyPurchase(bought.getOriginalJson(), bought.getSignature()));
    }

    @Test
    public void pendingAndUnverifiedPurchasesLeaveTrial() throws Exception {
        TestBilling billing = new TestBilling();
        // The app starts with the test billing client in place of the real one.
        MainActivity activity = UpgradeDialogTest.startWith(billing);
        Purchase pending = purchase(4);
        Purchase bought = purchase(0);
        assertEquals(Purchase.PurchaseState.PENDING, pending.getPurchaseState());
        assertEquals(Purchase.PurchaseState.PURCHASED, bought.getPurchaseState());

        // A purchase flow that ends with purchases whose signature does not verify.
        activity.onPurchasesUpdated(TestBilling.result(BillingClient.BillingResponseCode.OK),
                Arrays.asList(pending, bought));
        // Neither signature verifies, so the user is told, and the state stays trial.
        assertEquals("The purchase could not be verified.", ShadowToast.getTextOfLatestToast());
        assertFalse(MyApplication.getInstance().isBusy());

        // Even past the signature check a pending purchase unlocks nothing.
        activity.handlePurchase(pending);
        // handlePurchase is called directly, past the signature check, and still leaves the
        // pending purchase locked.
        assertFalse(MyApplication.getInstance().isBusy());

        // Already owned: the owned purchases are queried again, and these still do not count.
        billing.owned.addAll(Arrays.asList(pending, bought));
        // The list is null here: with ITEM_ALREADY_OWNED the purchases come from the owned list
        // filled just above.
        activity.onPurchasesUpdated(
                TestBilling.result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertFalse(MyApplication.getInstance().isBusy());
        // Upgrade stays enabled because no purchase counted.
        assertTrue(UpgradeDialogTest.upgradeEnabled(activity));
    }

    /** The update manager the app creates, as the Play Store would answer with an update ready. */
    public static class RecordingUpdates extends FakeAppUpdateManager {
        /**
         * Points to the most recently made manager, so after the second activity at the end of the
         * test it is the new one.
         */
        static RecordingUpdates last;
        /**
         * Mirrors the listeners that are still registered, so the test can check registration and
         * removal.
         */
        final Set<InstallStateUpdatedListener> listeners = new HashSet<>();

        RecordingUpdates(Context context) {
            super(context);
            // Each new manager reports a flexible update as available, so the app's check finds
            // one at once.
            setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
            last = this;
        }

        @Override public void registerListener(InstallStateUpdatedListener l) {
            super.registerListener(l);
            listeners.add(l);
        }

        @Override public void unregisterListener(InstallStateUpdatedListener l) {
            super.unregisterListener(l);
            listeners.remove(l);
        }
    }

    /**
     * Replaces the factory's create, so every manager the app asks for is a RecordingUpdates.
     */
    @Implements(AppUpdateManagerFactory.class)
    public static class ShadowUpdateFactory {
        @Implementation
        public static AppUpdateManager create(Context context) {
            return new RecordingUpdates(context);
        }
    }

    @Test
    @Config(shadows = ShadowUpdateFactory.class)
    public void updateCheckStartsFlexibleFlowOffersInstallAndUnregisters() {
        MainActivity activity = TestApp.start();
        shadowOf(Looper.getMainLooper()).idle();
        RecordingUpdates updates = RecordingUpdates.last;
        // One listener is registered, and the visible confirmation shows the app started the
        // flexible flow.
        assertEquals(1, updates.listeners.size());
        assertTrue(updates.isConfirmationDialogVisible());

        // These calls play the user's and the Play Store's part up to a finished download.
        updates.userAcceptsUpdate();
        updates.downloadStarts();
        updates.downloadCompletes();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // viewWithText throws when no view shows the text, so this line asserts that the
        // downloaded-update prompt is on screen.
        TestApp.viewWithText(decor, "An update has been downloaded.");
        TestApp.viewWithText(decor, "Install").performClick();
        // The install splash is visible only after the app asked to complete the update from the
        // Install click.
        assertTrue(updates.isInstallSplashScreenVisible());
        updates.installCompletes();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the install completes the app removes its listener.
        assertTrue(updates.listeners.isEmpty());

        // A second activity makes its own manager, registers one listener and removes it on
        // destroy.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, RecordingUpdates.last.listeners.size());
        second.destroy();
        assertTrue(RecordingUpdates.last.listeners.isEmpty());
    }
}
