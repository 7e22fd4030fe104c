// Stand-in for the Play Billing Library 1.x BillingClientStateListener
// (com.android.billingclient.api, served by no registry), called by the BillingClient stand-in.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
    void onBillingServiceDisconnected();
}
