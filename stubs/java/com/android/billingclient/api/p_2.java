// Stand-in for the Play Billing owned-purchases query.
package com.android.billingclient.api;

public class p_2 {
    final String productType;

    private p_2(String productType) {
        this.productType = productType;
    }

    public static a_2 a() {
        return new a_2();
    }

    public static class a_2 {
        private String productType;

        public a_2 b(String productType) {
            this.productType = productType;
            return this;
        }

        public p_2 a() {
            return new p_2(productType);
        }
    }
}
