// Stand-in for the Play Billing owned-purchases listener.
package com.android.billingclient.api;

import java.util.List;

public interface m_2 {
    void a(f_2 billingResult, List<l_2> purchases);
}
