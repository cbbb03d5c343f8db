// Stand-in for the User Messaging Platform request parameters (no form is ever needed, so none is kept).
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean tag) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
