// Stand-in for the Play Billing purchase-flow parameters.
package com.android.billingclient.api;

import java.util.List;

public class e_2 {
    final List<b_2> products;

    private e_2(List<b_2> products) {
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

        public e_2 a() {
            return new e_2(products);
        }
    }

    public static class b_2 {
        final j_2 product;

        private b_2(j_2 product) {
            this.product = product;
        }

        public static a_2 a() {
            return new a_2();
        }

        public static class a_2 {
            private j_2 product;

            public a_2 b(j_2 product) {
                this.product = product;
                return this;
            }

            public b_2 a() {
                return new b_2(product);
            }
        }
    }
}
