// Stand-in for the User Messaging Platform consent information: the update succeeds and ads may be requested.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener successListener,
            OnConsentInfoUpdateFailureListener failureListener) {
        successListener.onConsentInfoUpdateSuccess();
    }

    public boolean canRequestAds() {
        return true;
    }
}
