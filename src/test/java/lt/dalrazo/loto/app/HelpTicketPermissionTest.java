/*
 * Tests, under Robolectric, the help-message form, the ticket-check intro and its help, the
 * start-up permission flow, and two static rule helpers. In the help tests each sent message
 * reaches the local site, which stores it as a numbered folder under target/site/help holding the
 * text, the sender's mail and an optional image; the helpers find the newest folder and compare
 * its files with what was typed. Page-side calls go through AppTestSupport.js to the Mobile
 * bridge, and page loads are confirmed with waitForPage. The permission tests call
 * onRequestPermissionsResult directly with chosen results and inspect the dialog the activity
 * shows.
 */
package lt.dalrazo.loto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import lt.dalrazo.loto.app.activities.MainActivity;
import lt.dalrazo.loto.app.components.O_Preferences;
import lt.dalrazo.loto.app.fragments.help.HelpFragment;
import lt.dalrazo.loto.app.fragments.help.TicketHelpFragment;
import lt.dalrazo.loto.app.tools.RuntimePermissionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The help message, the ticket check and its help, and the start-up permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTicketPermissionTest extends AppTestSupport {

    /**
     * Folders are named by number, so the highest parsed number is the newest message; a name that
     * is not a number throws NumberFormatException, and a missing directory makes listFiles return
     * null.
     */
    private static File newestHelpMessage() {
        File[] stored = new File("target/site/help").listFiles();
        return Arrays.stream(stored).max(Comparator.comparingInt(f -> Integer.parseInt(f.getName()))).get();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The bridge's writeMessage shows the help form in screen_container; the fragment is looked up
     * there, then the text is typed into that form's field.
     */
    private static HelpFragment writeMessage(MainActivity activity, String text) throws Exception {
        js(activity, "Mobile", "writeMessage");
        HelpFragment help = (HelpFragment) activity.getSupportFragmentManager().findFragmentById(R.id.screen_container);
        ((EditText) activity.findViewById(R.id.help_user_text_message)).setText(text);
        return help;
    }

    private static void send(MainActivity activity) {
        // Counted before the click so the assertion below proves exactly one new folder; a
        // directory that does not exist yet counts as zero messages.
        int before = new File("target/site/help").exists() ? new File("target/site/help").list().length : 0;
        // Cleared so a toast left over from an earlier send cannot end the wait early.
        ShadowToast.reset();
        activity.findViewById(R.id.help_send_data_button).performClick();
        // Success is judged by the message_send toast text, so the wait runs until the upload has
        // finished and the toast is shown.
        waitFor("message sent", () -> activity.getString(R.string.message_send).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, new File("target/site/help").list().length);
        assertEquals(View.GONE, activity.findViewById(R.id.screen_container).getVisibility());
    }

    @Test
    public void helpMessageWithAndWithoutPhotoReachesTheSite() throws Exception {
        MainActivity activity = launch().get();
        waitForPage(activity, R.string.home_page_url);
        login(activity, "jonas@example.lt", "slaptas1");
        tap(activity, R.string.help_url);
        waitForPage(activity, R.string.help_url);

        writeMessage(activity, "Bilietas neatsidaro");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.screen_container).getVisibility());
        // For a logged-in user the form fills the email field with the account's address.
        assertEquals("jonas@example.lt", ((EditText) activity.findViewById(R.id.help_user_email)).getText().toString());
        send(activity);
        File stored = newestHelpMessage();
        assertEquals("Bilietas neatsidaro", read(new File(stored, "text.txt")));
        assertEquals("jonas@example.lt", read(new File(stored, "user_mail.txt")));
        // With no photo attached, the stored message has no image file.
        assertFalse(new File(stored, "image.jpg").exists());

        // the toolbar's X closes the form as back does
        writeMessage(activity, "");
        // Tested with empty text, so closing does not depend on what was typed.
        activity.findViewById(R.id.toolbar_close_x).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.screen_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_main).getVisibility());

        // a photo from a camera app, through the chooser the form builds
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A camera activity that exists only in the package manager, registered with an
        // ACTION_IMAGE_CAPTURE filter in the default category so the form's capture intent
        // resolves to it.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        writeMessage(activity, "Su nuotrauka");
        activity.findViewById(R.id.help_attach_image_button).performClick();
        // The form starts a chooser for a result; its first initial intent is the capture request,
        // whose EXTRA_OUTPUT names the file the camera is to write.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must come from the app's file provider, so a camera app can write into
        // the app's own folder.
        assertEquals("lt.dalrazo.loto.app.fileprovider", output.getAuthority());
        // The URI's last segment is the file name inside the app's Pictures/Dalrazo folder; the
        // test writes the photo bytes there itself before returning the result.
        File photo = new File(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Dalrazo"), output.getLastPathSegment());
        // These exact bytes are written as the photo; the final assertion requires the site to
        // receive them unchanged.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        Files.write(photo.toPath(), jpeg);
        // RESULT_OK with null data: the form must take the photo from the output file it named,
        // since the result carries nothing.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        // Once the photo is taken, its preview view becomes visible on the form.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help_user_image).getVisibility());
        send(activity);
        assertArrayEquals(jpeg, Files.readAllBytes(new File(newestHelpMessage(), "image.jpg").toPath()));
    }

    @Test
    public void ticketCheckShowsIntroUntilItsBoxIsTicked() throws Exception {
        MainActivity activity = launch().get();
        waitForPage(activity, R.string.home_page_url);

        // The skip preference is not set yet, so openTicketCheck shows the intro with its checkbox
        // and hides the toolbar.
        activity.openTicketCheck();
        TicketHelpFragment intro = (TicketHelpFragment) activity.getSupportFragmentManager().findFragmentById(R.id.screen_container);
        CheckBox box = intro.getView().findViewById(R.id.ticket_help_checkbox);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        box.setChecked(true);
        // Ticking the box is visible to the page through the bridge's isHelpChecked, which returns
        // a Boolean.
        assertTrue((Boolean) js(activity, "Mobile", "isHelpChecked"));
        // Closing the intro goes on to the check-ticket page rather than back, and the toolbar
        // then offers the help button.
        intro.getView().findViewById(R.id.toolbar_close_x).performClick();
        waitForPage(activity, R.string.check_ticket_url);
        assertEquals(View.GONE, activity.findViewById(R.id.screen_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_help_button).getVisibility());

        // the toolbar's help button shows the help without the box; closing it returns to the page
        activity.findViewById(R.id.toolbar_help_button).performClick();
        // The help opened from the toolbar is a TicketHelpFragment too, but with its checkbox
        // hidden.
        TicketHelpFragment help = (TicketHelpFragment) activity.getSupportFragmentManager().findFragmentById(R.id.screen_container);
        assertEquals(View.GONE, help.getView().findViewById(R.id.ticket_help_checkbox).getVisibility());
        help.getView().findViewById(R.id.toolbar_close_x).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.screen_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());

        // skipped from now on: the scan bridge opens the page at once
        tap(activity, R.string.home_page_url);
        waitForPage(activity, R.string.home_page_url);
        // With the box ticked, scanBarcode adds no fragment and loads the check-ticket page
        // directly.
        js(activity, "Mobile", "scanBarcode");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.screen_container) == null);
        waitForPage(activity, R.string.check_ticket_url);

        // The page calling isChecked with false clears the skip preference again.
        js(activity, "Mobile", "isChecked", false);
        assertFalse(O_Preferences.shouldSkipCheckTicketIntroHelp());
    }

    @Test
    public void refusedStartUpPermissionsShowDialogWhoseResumeAsksAgain() {
        // Two of the start-up permissions are denied, so the launch requests just those two, in
        // this order.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        MainActivity activity = launch().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE), Arrays.asList(asked));

        // One denied result among the two is enough for the activity to show its explanatory
        // dialog.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Kept by identity: the positive button must make a new permission request, not leave the
        // earlier one as the latest.
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(firstRequest != shadowOf(activity).getLastRequestedPermission());
        // The repeated request asks for the same permissions in the same order.
        assertEquals(Arrays.asList(asked), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        shadowOf(app).grantPermissions(asked);
        // With both results granted, start-up goes on and the home page loads.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitForPage(activity, R.string.home_page_url);

        // A later result with a denial shows the dialog again; its negative button must finish the
        // activity.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionResultRules() {
        // In both cases shown the result follows the first entry: granted first passes although
        // the rest are denied, denied first fails although the rest are granted; empty arrays
        // fail.
        String[] perms = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS};
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        assertTrue(RuntimePermissionUtil.verifyPermissionResults(new int[]{granted, denied, denied}, perms));
        assertFalse(RuntimePermissionUtil.verifyPermissionResults(new int[]{denied, granted, granted}, perms));
        assertFalse(RuntimePermissionUtil.verifyPermissionResults(new int[0], new String[0]));
    }

    @Test
    public void exifOrientationRules() {
        // Degrees given as text map to ExifInterface rotation constants; "0" and null both give 0,
        // which is not ORIENTATION_NORMAL.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, HelpFragment.degreesToExif("90"));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, HelpFragment.degreesToExif("180"));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, HelpFragment.degreesToExif("270"));
        assertEquals(0, HelpFragment.degreesToExif("0"));
        assertEquals(0, HelpFragment.degreesToExif(null));
    }
}
