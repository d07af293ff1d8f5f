/*
 * Builds app dialogs. The last permissions dialog is kept in a static field, so each new request
 * first dismisses the one already on screen. The permissions dialog's buttons call back into
 * MainActivity when the context is one. One button retries permission setup and the other closes
 * the activity.
 */
package lt.dalrazo.loto.app.tools;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.activities.MainActivity;

public class DialogsFactory {


    private static AlertDialog permissionsDialog;

    private static AlertDialog lottoSuccessDialog;

    private static AlertDialog lottoBuyMobileDataDialog;


    /**
     * Each call replaces the static reference with a newly created dialog that is not yet shown,
     * so the caller must call show on it.
     */
    public static AlertDialog getPermissionsDialog(Context context) {
        dismissDialogs(permissionsDialog);


        permissionsDialog = new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.permission_error_text))
                .setPositiveButton(R.string.resume, (dialog, which) -> {

                    // Other context types get no action here beyond the dialog closing.
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).requestPermissionsAndInit();
                    }

                })
                .setNegativeButton(R.string.exit, (dialog, which) -> {
                    dismissDialogs(permissionsDialog);
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).finish();
                    }
                })
                .create();

        return permissionsDialog;
    }



    /**
     * Takes Object so both AlertDialog and ProgressDialog can be passed. A dialog is dismissed
     * only while it is showing and its decor view is still shown, which skips dialogs whose window
     * is already gone. Null and other types are ignored.
     */
    public static void dismissDialogs(Object dialog) {
        if (dialog != null) {
            if (dialog instanceof AlertDialog) {
                AlertDialog d = (AlertDialog) dialog;
                if (d.isShowing() && d.getWindow().getDecorView().isShown()) {
                    d.dismiss();
                }
            }

            if (dialog instanceof ProgressDialog) {
                ProgressDialog d = (ProgressDialog) dialog;
                if (d.isShowing() && d.getWindow().getDecorView().isShown()) {
                    d.dismiss();
                }
            }
        }
    }

}
