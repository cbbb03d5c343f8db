// Stand-in for the Play Billing product details.
package com.android.billingclient.api;

public class j_2 {
    private final String productId;
    private final String productType;
    private final a_2 offer;

    /**
     * Takes fields directly; Play Billing parses product details from JSON.
     */
    j_2(String productId, String productType, a_2 offer) {
        this.productId = productId;
        this.productType = productType;
        this.offer = offer;
    }

    public String b() {
        return productId;
    }

    public String d() {
        return productType;
    }

    public a_2 a() {
        return offer;
    }

    /** The one-time purchase offer. */
    public static class a_2 {
        private final String formattedPrice;
        private final long priceMicros;
        private final String currencyCode;

        a_2(String formattedPrice, long priceMicros, String currencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceMicros = priceMicros;
            this.currencyCode = currencyCode;
        }

        public String a() {
            return formattedPrice;
        }

        public long b() {
            return priceMicros;
        }

        public String c() {
            return currencyCode;
        }
    }
}
