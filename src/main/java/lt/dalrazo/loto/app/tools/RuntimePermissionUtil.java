/*
 * Checks and requests the app's runtime permissions through ActivityCompat.
 * filterRequiredPermissions lists the permissions of a PermissionSet that are still missing.
 * checkPermissionsSilent turns that list into a yes/no answer, and requestPermissionsIfNeeded
 * turns it into a system request whose answer arrives later with the request code;
 * verifyPermissionResults then judges that answer. Any permission whose name contains "CAMERA" is
 * never required. On API 33 and later, the notification permission is left out of the result check
 * and the silent check but is still requested.
 */
package lt.dalrazo.loto.app.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class RuntimePermissionUtil {

    public static boolean verifyPermissionResults(int[] grantResults, String[] permissions) {

        // An empty result array, which Android delivers when a request is cancelled, counts as not
        // granted.
        if (grantResults.length < 1) {
            return false;
        }
        // Both arrays are read at the same index, so they must be the parallel arrays from the
        // permission result callback.
        for (int i = 0; i < grantResults.length; i++) {
            // True for the notification permission on API 33+ whatever its result, so its grant
            // state never affects the answer.
            boolean notificationPermissionDenied = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS);

            if (notificationPermissionDenied) {
                continue;
            }

            // A denied camera permission is tolerated; any other denial makes the whole result
            // false.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !permissions[i].contains("CAMERA")) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkPermissionsSilent(Activity activity, PermissionSet permissionSet) {
        // True when no permission of the set is missing after the silent-check exclusions.
        return filterRequiredPermissions(activity, permissionSet, true).size() <= 0;
    }

    public static boolean requestPermissionsIfNeeded(Activity activity, int requestCode) {

        // Non-silent filtering keeps POST_NOTIFICATIONS, so on API 33+ it is requested along with
        // the rest.
        List<String> permissionsToRequest = filterRequiredPermissions(activity, PermissionSet.ALL_PERMISSIONS, false);

        if (permissionsToRequest.size() > 0) {
            String[] permissions = new String[permissionsToRequest.size()];
            permissionsToRequest.toArray(permissions);
            ActivityCompat.requestPermissions(activity,
                    permissions,
                    requestCode);
            // False means a request was launched and the caller must wait for the callback
            // carrying requestCode.
            return false;
        }
        return true;
    }

    public static boolean checkCameraPermissions(Activity activity) {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private static List<String> filterRequiredPermissions(Context context, PermissionSet permissionSet, Boolean ignorePermissionsOkForSilentCheck) {

        List<String> permissionsToRequest = new ArrayList<>();

        try {
            for (String permission : getPermissionsArrayByKey(permissionSet)) {
                // Only the silent check skips the notification permission; camera permissions are
                // skipped in both modes by the condition below.
                boolean ignorePermissionForSilentCheck = ignorePermissionsOkForSilentCheck && permission.equals(Manifest.permission.POST_NOTIFICATIONS);

                if (!ignorePermissionForSilentCheck && ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED && !permission.contains("CAMERA")) {
                    permissionsToRequest.add(permission);
                }
            }
        } catch (Exception e) {
            // Any exception, including a null array from getPermissionsArrayByKey, is logged, and
            // whatever was collected so far is returned.
            e.printStackTrace();
        }

        return permissionsToRequest;
    }

    private static String[] getPermissionsArrayByKey(PermissionSet permissionSet) {

        switch (permissionSet) {

            case ALL_PERMISSIONS: {
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions
                // omit it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS};
                } else {
                    return new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE};
                }
            }

            case CAMERA: {
                return new String[]{Manifest.permission.CAMERA};
            }

            default: {
                // Neither current enum value reaches this branch; a null here is caught in
                // filterRequiredPermissions.
                return null;
            }

        }

    }

    public enum PermissionSet {
        ALL_PERMISSIONS,
        CAMERA
    }

}
