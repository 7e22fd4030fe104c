// Stand-in for the Play Billing Library 1.x BillingFlowParams (com.android.billingclient.api,
// served by no registry): the parameters of a request to the BillingClient stand-in.
package com.android.billingclient.api;

public class BillingFlowParams {
    private String skuType;
    private String sku;

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
