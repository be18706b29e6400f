/*
 * Offers the one-time premium upgrade through Google Play Billing. show() wires Continue to
 * purchasePremium and Restore to restorePurchases, and each handler dismisses this dialog first.
 * Each path then runs under a progress dialog that its billing callback closes. Both paths mark
 * premium by setting the application's busy flag and calling the PremiumUnlockListener. The
 * BillingClient is used exactly as passed in; no connection is started here.
 */
package com.garvevex.tcmclinic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import security.Security;

public class UpgradeDialog extends AlertDialog.Builder {
    private final String logTag = UpgradeDialog.class.getSimpleName();
    private final Context context;
    private final BillingClient billingClient;
    private final PremiumUnlockListener premiumListener;

    UpgradeDialog(Context context, BillingClient billingClient, PremiumUnlockListener premiumListener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        this.context = context;
        this.billingClient = billingClient;
        this.premiumListener = premiumListener;
        this.setView(R.layout.dialog_upgrade);
        this.setTitle(R.string.menu_upgrade);
        this.setPositiveButton(context.getString(R.string.button_continue), null);
        this.setNegativeButton(context.getString(R.string.button_cancel), null);
        this.setNeutralButton(context.getString(R.string.button_restore_purchase), null);
    }

    /**
     * Static entry points used by the button handlers; they only forward to the private instance
     * methods.
     */
    static void onRestoreClicked(UpgradeDialog upgradeDialog) {
        upgradeDialog.restorePurchases();
    }

    static void onPurchaseClicked(UpgradeDialog upgradeDialog) {
        upgradeDialog.purchasePremium();
    }

    private void restorePurchases() {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.text_please_wait));
        // The callback dismisses this progress dialog first thing, whatever the result.
        progressDialog.show();
        // Query purchase history async
        billingClient.queryPurchaseHistoryAsync("inapp",
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(
                            BillingResult billingResult,
                            List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                        progressDialog.dismiss();
                        // 0 is the OK response code. Any other code, or a null list, goes to the
                        // failure toast.
                        if (billingResult.getResponseCode() == 0
                                && purchaseHistoryRecordList != null) {
                            // Purchases found
                            for (PurchaseHistoryRecord record : purchaseHistoryRecordList) {
                                // Only records for the "garvevex.premium" product count. Each one
                                // must also pass Security.verifyPurchase on its JSON and signature
                                // before premium is unlocked; a record with a bad signature is
                                // only logged.
                                if (record.getSkus().contains("garvevex.premium")) {
                                    // Correct product ID found, lastly verify signature
                                    if (Security.verifyPurchase(
                                            record.getOriginalJson(), record.getSignature())) {
                                        // Signature verified
                                        MyApplication.getInstance().setBusy(true);
                                        premiumListener.onPremiumUnlocked();
                                        Log.e(logTag, "Purchase has been restored");
                                        Toast.makeText(context,
                                                context.getText(R.string.text_purchase_restored),
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Log.i(logTag, "Purchase has bad signature");
                                    }
                                }
                            }
                            // The busy flag also serves as the found marker. If no verified record
                            // set it and it was not already set, the not-found toast appears, and
                            // an empty list takes this path too.
                            if (!MyApplication.getInstance().isBusy()) {
                                Toast.makeText(context,
                                        context.getText(R.string.text_purchase_not_found),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Log the result for debugging
                            Log.e(logTag, "Failed to restore purchase: " + billingResult
                                    .getResponseCode());
                            Toast.makeText(context,
                                    context.getText(R.string.text_fail_to_restore_purchase),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void purchasePremium() {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.text_please_wait));
        progressDialog.show();
        // Query premium product details
        List<String> premium = new ArrayList<>();
        // The query asks only for the single premium product, as an in-app item.
        premium.add("garvevex.premium");
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(premium)
                .setType("inapp").build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> list) {
                progressDialog.dismiss();
                if (billingResult.getResponseCode() == 0 && list != null) {
                    // Product details found
                    SkuDetails premium = null;
                    // The result is searched for the exact product ID. If that ID is missing, or
                    // the response is not OK, nothing happens beyond closing the progress dialog.
                    for (SkuDetails details : list) {
                        if (details.getSku().equals("garvevex.premium")) {
                            premium = details;
                            break;
                        }
                    }
                    if (premium != null) {
                        // Launch purchase
                        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(premium).build();
                        // The context must be an Activity, because launchBillingFlow needs one;
                        // any other context throws ClassCastException here.
                        Activity activity = (Activity) context;
                        BillingResult purchaseResult = billingClient
                                .launchBillingFlow(activity, purchaseParams);
                        // 7 is ITEM_ALREADY_OWNED, so an existing owner is unlocked at once
                        // without signature checks. 0 only means the purchase flow was launched,
                        // and any other code is logged.
                        if (purchaseResult.getResponseCode() == 7) {
                            MyApplication.getInstance().setBusy(true);
                            premiumListener.onPremiumUnlocked();
                            Toast.makeText(context,
                                    context.getText(R.string.text_already_premium),
                                    Toast.LENGTH_SHORT).show();
                        } else if (purchaseResult.getResponseCode() != 0) {
                            Log.e(logTag, "Failed to launch billing flow: " + purchaseResult
                                    .getResponseCode());
                        }
                    }
                }
            }
        });
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.create();
        dialog.show();
        Button continueButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button closes this dialog before starting its billing step, so only the
                // progress dialog stays on screen.
                dialog.dismiss();
                onPurchaseClicked(UpgradeDialog.this);
            }
        });
        Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button restoreButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onRestoreClicked(UpgradeDialog.this);
            }
        });
        return dialog;
    }

    /**
     * Implemented by the caller to react when premium is unlocked, either by a restore or by an
     * already-owned purchase.
     */
    interface PremiumUnlockListener {
        void onPremiumUnlocked();
    }
}
