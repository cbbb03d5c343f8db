/*
 * Converts RemoteInputCompat arrays into platform RemoteInput arrays, one element at a time.
 */
package compat;

import android.app.RemoteInput;

/**
 * Helper for accessing features in {@link android.app.RemoteInput}.
 */
public final class RemoteInputCompat {
    static RemoteInput toRemoteInput(RemoteInputCompat src) {
        throw null;
    }

    /**
     * A null array yields null; otherwise the result has the same length and order, so an empty
     * array gives an empty array.
     */
    static RemoteInput[] toRemoteInputs(RemoteInputCompat[] srcArray) {
        if (srcArray == null) {
            return null;
        }
        RemoteInput[] destArray = new RemoteInput[srcArray.length];
        for (int i = 0; i < srcArray.length; i++) {
            RemoteInputCompat src = srcArray[i];
            destArray[i] = toRemoteInput(src);
        }
        return destArray;
    }
}
