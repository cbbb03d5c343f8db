// Stand-in for the Play Billing purchase-flow parameters (the stand-in store needs none of their values).
package com.android.billingclient.api;

import java.util.List;

public class e_2 {
    public static a_2 a() {
        return new a_2();
    }

    public static class a_2 {
        public a_2 b(List<b_2> products) {
            return this;
        }

        public e_2 a() {
            return new e_2();
        }
    }

    public static class b_2 {
        public static a_2 a() {
            return new a_2();
        }

        public static class a_2 {
            public a_2 b(j_2 product) {
                return this;
            }

            public b_2 a() {
                return new b_2();
            }
        }
    }
}
