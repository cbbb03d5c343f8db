/*
 * Reports whether the calling app may post notifications by asking the system NotificationManager,
 * which it looks up once when the wrapper is built.
 */
package compat;

import android.app.NotificationManager;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class NotificationManagerCompat {
    private static final Object sEnabledNotificationListenersLock = new Object();
    private static Set<String> sEnabledNotificationListeners = new HashSet<>();

    private static final Object sSideChannelLock = new Object();

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    private NotificationManagerCompat(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Get a {@link NotificationManagerCompat} instance for a provided context. */
    public static NotificationManagerCompat from(Context context) {
        // Each call builds a new wrapper and looks up the system service again; no instance is
        // cached or shared between calls.
        return new NotificationManagerCompat(context);
    }

    /**
     * Returns whether notifications from the calling package are not blocked.
     */
    public boolean areNotificationsEnabled() {
            return mNotificationManager.areNotificationsEnabled();
    }
}
