// Stand-in for the Play Billing Library 1.x PurchaseHistoryResponseListener
// (com.android.billingclient.api, served by no registry), called by the BillingClient stand-in.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
