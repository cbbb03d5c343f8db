// Stand-in for the Play Billing product-details listener.
package com.android.billingclient.api;

import java.util.List;

public interface k_2 {
    void a(f_2 billingResult, List<j_2> productDetailsList);
}
