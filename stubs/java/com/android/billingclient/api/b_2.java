// Stand-in for the Play Billing client (no registry serves it here): a store that answers unpaid.
// Product details come only from the catalogue that a run or test fills with addProduct().
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class b_2 {
    private static final Map<String, j_2> catalogue = new LinkedHashMap<>();
    private final n_2 purchasesListener;

    private b_2(n_2 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** Puts a product in the stand-in's catalogue. */
    public static void addProduct(String productId, String formattedPrice, long priceMicros, String currencyCode) {
        catalogue.put(productId, new j_2(productId, "inapp", new j_2.a_2(formattedPrice, priceMicros, currencyCode)));
    }

    public static a_2 c(Context context) {
        return new a_2();
    }

    public static class a_2 {
        private n_2 listener;

        public a_2 c(n_2 listener) {
            this.listener = listener;
            return this;
        }

        public a_2 b() {
            return this;
        }

        public b_2 a() {
            return new b_2(listener);
        }
    }

    /** Connects to the store. */
    public void f(d_2 listener) {
        listener.a(new f_2(0, ""));
    }

    /** Owned purchases: none is ever owned here. */
    public void e(p_2 params, m_2 listener) {
        listener.a(new f_2(0, ""), new ArrayList<>());
    }

    /** Product details of the asked products that the catalogue holds. */
    public void d(o_2 params, k_2 listener) {
        List<j_2> found = new ArrayList<>();
        for (o_2.b_2 product : params.products) {
            j_2 details = catalogue.get(product.productId);
            if (details != null) found.add(details);
        }
        listener.a(found.isEmpty() ? new f_2(4, "Item unavailable") : new f_2(0, ""), found);
    }

    /** Starts a purchase: the user always cancels here, so nothing is paid. */
    public f_2 b(Activity activity, e_2 params) {
        // The cancel is reported at once, both to the purchases listener and as the return value;
        // Play Billing reports the outcome later, after the user has chosen.
        f_2 cancelled = new f_2(1, "User canceled");
        purchasesListener.a(cancelled, null);
        return cancelled;
    }

    /** Consumes a purchase. */
    public void a(g_2 params, h_2 listener) {
        Log.i("Billing", "consume " + params.purchaseToken);
        listener.a(new f_2(0, ""), params.purchaseToken);
    }
}
