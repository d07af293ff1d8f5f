/*
 * Hides the soft keyboard from the activity's window, using the focused view's window token.
 */
package lt.dalrazo.loto.app.tools;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class UiUtils {

    public static void closeKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With no focused view, a new View stands in so that getWindowToken has an object to call.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
