// Stand-in for the Play Billing product-details query.
package com.android.billingclient.api;

import java.util.List;

public class o_2 {
    final List<b_2> products;

    private o_2(List<b_2> products) {
        this.products = products;
    }

    public static a_2 a() {
        return new a_2();
    }

    public static class a_2 {
        private List<b_2> products;

        public a_2 b(List<b_2> products) {
            this.products = products;
            return this;
        }

        /**
         * No check; Play Billing throws on an empty product list.
         */
        public o_2 a() {
            return new o_2(products);
        }
    }

    public static class b_2 {
        final String productId;

        private b_2(String productId) {
            this.productId = productId;
        }

        public static a_2 a() {
            return new a_2();
        }

        public static class a_2 {
            private String productId;

            public a_2 b(String productId) {
                this.productId = productId;
                return this;
            }

            /**
             * Type ignored; Play Billing keeps and requires it.
             */
            public a_2 c(String productType) {
                return this;
            }

            public b_2 a() {
                return new b_2(productId);
            }
        }
    }
}
