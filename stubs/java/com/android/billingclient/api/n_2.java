// Stand-in for the Play Billing purchases-updated listener.
package com.android.billingclient.api;

import java.util.List;

public interface n_2 {
    void a(f_2 billingResult, List<l_2> purchases);
}
