// Stand-in for a Play Billing purchase: its product ids, state (1 purchased, 2 pending) and token.
package com.android.billingclient.api;

import java.util.List;

public class l_2 {
    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;

    public l_2(List<String> products, int purchaseState, String purchaseToken) {
        this.products = products;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public List<String> b() {
        return products;
    }

    public int c() {
        return purchaseState;
    }

    public String d() {
        return purchaseToken;
    }
}
