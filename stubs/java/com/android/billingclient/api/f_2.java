// Stand-in for the Play Billing result: a response code (0 = OK) and a message.
package com.android.billingclient.api;

public class f_2 {
    private final int responseCode;
    private final String debugMessage;

    public f_2(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int b() {
        return responseCode;
    }

    public String a() {
        return debugMessage;
    }
}
