// Stand-in for the Play Billing consume listener.
package com.android.billingclient.api;

public interface h_2 {
    void a(f_2 billingResult, String purchaseToken);
}
