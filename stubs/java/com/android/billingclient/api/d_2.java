// Stand-in for the Play Billing connection listener.
package com.android.billingclient.api;

public interface d_2 {
    void a(f_2 billingResult);

    void b();
}
