// Stand-in for the Play Billing Library 1.x PurchasesUpdatedListener
// (com.android.billingclient.api, served by no registry), called by the BillingClient stand-in.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
