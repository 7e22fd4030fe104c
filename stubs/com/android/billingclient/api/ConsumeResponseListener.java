// Stand-in for the Play Billing Library 1.x ConsumeResponseListener (com.android.billingclient.api,
// served by no registry), called by the BillingClient stand-in.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
