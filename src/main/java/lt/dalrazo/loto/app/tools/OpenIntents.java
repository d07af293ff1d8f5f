package lt.dalrazo.loto.app.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

public class OpenIntents {

    /**
     * Starts navigation to the point in a maps app, through a google.navigation intent.
     */
    public static void openNavigationToPoint(Activity activity, double latitude, double longitude) {
        Uri uri = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f", latitude, longitude));
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
