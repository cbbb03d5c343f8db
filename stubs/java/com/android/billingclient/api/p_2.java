// Stand-in for the Play Billing owned-purchases query (the stand-in store owns nothing, so the type is not kept).
package com.android.billingclient.api;

public class p_2 {
    public static a_2 a() {
        return new a_2();
    }

    public static class a_2 {
        public a_2 b(String productType) {
            return this;
        }

        public p_2 a() {
            return new p_2();
        }
    }
}
