// Stand-in for the Play Billing Library 1.x SkuDetailsResponseListener
// (com.android.billingclient.api, served by no registry), called by the BillingClient stand-in.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
