/*
 * Holds shared storage key strings and three device and activity helpers. One reads ANDROID_ID.
 * One sets DrawerLayout's private minimum drawer margin to zero through reflection, so the drawer
 * can span the full width. One decides whether an activity launch is accepted, based on its
 * calling activity and referrer.
 */
package lt.dalrazo.loto.app.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Field;

public class O_Utils {

    public static final String USER_ID_OBJECT_KEY_4 = "user_id";

    public static final String PIN_OBJECT_KEY_1 = "key1";
    public static final String PIN_OBJECT_KEY_2 = "key2";
    public static final String PIN_OBJECT_KEY_3 = "key3";
    public static final String PIN_OBJECT_KEY_4 = "key4";

    @SuppressLint("HardwareIds")
    public static String getDeviceUUID(Context context) {
        return Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
    }


    /**
     * Depends on the private field name mMinDrawerMargin. If that field is missing, the
     * NoSuchFieldException is caught, reported to Crashlytics and printed, and the drawer keeps
     * its default margin.
     */
    public static void fixMinDrawerMargin(DrawerLayout drawer) {
        try {
            Field minDrawerMarginField = DrawerLayout.class.getDeclaredField(
                    "mMinDrawerMargin");
            minDrawerMarginField.setAccessible(true);

            minDrawerMarginField.set(drawer, 0);

            // force the drawer to lay out again with the new margin
            drawer.requestLayout();
            minDrawerMarginField.setAccessible(false);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    public static boolean validateStart(Activity currentActivity) {
        // Non-null only when the activity was started with startActivityForResult.
        ComponentName componentName = currentActivity.getCallingActivity();

        // getReferrer is available from API 22, so older devices skip the referrer check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (componentName == null && currentActivity.getReferrer() != null) {
                if (currentActivity.getReferrer().toString().equals("android-app://com.mwr.dz")) {
                    // reject launches referred by com.mwr.dz
                    return false;
                }
            }
        }


        if (componentName == null) {
            // not started for result, e. g. from launcher or deeplink
            return true;
        }

        if (!currentActivity.getPackageName().equals(componentName.getPackageName())) {
            // started for result by another application
            return false;
        }

        return true;
    }


}
