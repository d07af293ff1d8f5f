package lt.dalrazo.loto.app.tools;

import android.app.NotificationChannel;

// creates a notification channel; only usable on API 26 and above
public final class NotificationChannelHelper {
    /**
     * Callers must check SDK_INT >= O first, as MyFirebaseMessagingService does.
     */
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
