// Stand-in for a Tapjoy placement: a request answers success then content ready;
// showing answers content show then content dismiss.
package com.tapjoy;

import android.util.Log;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void requestContent() {
        // Both callbacks come at once here; Tapjoy calls them later.
        contentReady = true;
        listener.onRequestSuccess(this);
        listener.onContentReady(this);
    }

    public boolean isContentAvailable() {
        return contentReady;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        Log.i("Tapjoy", "showContent " + name);
        contentReady = false;
        listener.onContentShow(this);
        listener.onContentDismiss(this);
    }
}
