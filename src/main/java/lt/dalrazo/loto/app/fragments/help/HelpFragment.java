/*
 * Builds the help form where a user writes a message, gives an email and may attach a photo,
 * either taken with a camera app or picked from the gallery, then uploads them together. Tapping
 * the attach area checks the camera permission and then opens a chooser; its camera entries write
 * into a fresh file that createImageInFolder records in imageTempFile. onActivityResult either
 * keeps that file as the camera wrote it or re-encodes a gallery pick into it, and in both cases
 * sets imageUri to that file. onSendDataClick sends imageUri, which is null when nothing is
 * attached, together with the form text, and resets the form on success.
 */
package lt.dalrazo.loto.app.fragments.help;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.activities.MainActivity;
import lt.dalrazo.loto.app.components.UserDataStore;
import lt.dalrazo.loto.app.fragments.BaseFragment;
import lt.dalrazo.loto.app.fragments.EventService;
import lt.dalrazo.loto.app.http.SendHelpMessageRequest;
import lt.dalrazo.loto.app.tools.AppScreen;
import lt.dalrazo.loto.app.tools.UiUtils;

import timber.log.Timber;

public class HelpFragment extends BaseFragment implements EventService {

    /**
     * Matches the chooser's result in onActivityResult; results with other request codes go only
     * to super.
     */
    private static final int SELECT_IMAGE_REQUEST_CODE = 211;
    private static final String IMAGE_SAVE_EXTENSION = ".jpg";
    private Button sendDataButton;
    private TextView userMessage;
    private TextView userEmail;
    private LinearLayout userImage;
    private ImageView helpUserImage;
    /**
     * File URI of the image to upload; null means the message is sent without an attachment. It is
     * set only by a successful pick and cleared by refreshView.
     */
    private Uri imageUri;
    /**
     * Set as a side effect of createImageInFolder each time the chooser is built. Both success
     * branches read or overwrite this file, and a cancelled pick deletes it.
     */
    private File imageTempFile;
    private View helpImageHint;
    private View helpImageHintIc;
    private Disposable messageSendRequest;
    private boolean isCameraImage;
    /**
     * Run after a successful send; setOnMessageSentListener must have been called before that
     * happens.
     */
    private Runnable onMessageSent;

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    public void setOnMessageSentListener(Runnable onMessageSent){
        this.onMessageSent = onMessageSent;
    }
    /**
     * Asks for CAMERA at runtime; dispatchTakePictureIntent uses it only when the permission is
     * not yet granted.
     */
    private ActivityResultLauncher<String> cameraPermissionLauncher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        userMessage = view.findViewById(R.id.help_user_text_message);
        userEmail = view.findViewById(R.id.help_user_email);
        userImage = view.findViewById(R.id.help_attach_image_button);
        sendDataButton = view.findViewById(R.id.help_send_data_button);
        helpUserImage = view.findViewById(R.id.help_user_image);
        helpImageHint = view.findViewById(R.id.help_image_hint);
        helpImageHintIc = view.findViewById(R.id.help_image_hint_ic);

        userImage.setOnClickListener(v -> {
            dispatchTakePictureIntent();
        });

        helpUserImage.setOnClickListener(v -> {
            dispatchTakePictureIntent();
        });

        sendDataButton.setOnClickListener(v -> onSendDataClick());
        refreshView();
        logPageRelatedEvent(requireActivity().getApplicationContext(), AppScreen.HELP);

        // Registration happens in onViewCreated, before the fragment is started, which the
        // activity-result API requires. The callback runs once the user answers the system dialog,
        // and on a grant the chooser opens at once.
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                launchCamera();
            } else {
                // Check if "Don't ask again" was checked
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    openAppSettings();
                }
            }
        });
    }

    /**
     * Resets the form for a new message: it drops any attachment, clears both fields and restores
     * the attach hint, then prefills the email from stored user data when there is any. It runs
     * when the view is created and after each successful send.
     */
    public void refreshView() {
        imageUri = null;
        helpUserImage.setVisibility(View.GONE);
        userMessage.setText("");
        userEmail.setText("");
        changeHelpIcVisibility(View.VISIBLE);

        if (UserDataStore.getInstance().getUserData() != null) {
            userEmail.setText(UserDataStore.getInstance().getUserData().getEmail());
        }
    }

    private void changeHelpIcVisibility(int visibility) {
        helpImageHint.setVisibility(visibility);
        helpImageHintIc.setVisibility(visibility);
    }

    /**
     * Opens the combined camera-and-gallery chooser only when at least one activity can handle an
     * image capture; otherwise nothing opens.
     */
    private void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(selectOptionIntent(), SELECT_IMAGE_REQUEST_CODE);
        }
    }

    /**
     * Shared by the attach area and the preview image, so tapping a shown preview starts a pick
     * that replaces it.
     */
    private void dispatchTakePictureIntent() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    // Function to open app settings
    private void openAppSettings() {
        // Opens this app's system details page, where a camera permission the system will no
        // longer prompt for can be granted by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", requireContext().getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Creates the parent folder under the app-specific external Pictures directory if it is
     * missing, and returns a path that does not exist yet; the camera app or the gallery branch
     * writes the content later. The millisecond timestamp keeps successive picks from reusing a
     * name.
     */
    private File createImageInFolder(Context appCtx) throws IOException {
        File mediaStorageDir = new File(appCtx.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                appCtx.getString(R.string.image_folder_name));

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            // This propagates to selectOptionIntent, which rethrows it as a RuntimeException.
            throw new IOException("Failed to create image dir: " + mediaStorageDir);
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
        imageTempFile = new File(mediaStorageDir, "IMG_" + timeStamp + IMAGE_SAVE_EXTENSION);
        return imageTempFile;
    }

    private Uri createImageUri(Context context) throws IOException {
        File image = createImageInFolder(context);
        // The authority must match a FileProvider declared in the app manifest; the content URI
        // lets an outside camera app write into this app's storage.
        return FileProvider.getUriForFile(context, "lt.dalrazo.loto.app.fileprovider", image);
    }

    /**
     * Builds one chooser whose main target is the gallery pick, with one explicit capture intent
     * for each installed camera activity added as extra entries. Every capture intent targets the
     * same output URI, so whichever camera the user chooses fills imageTempFile. Each call creates
     * a new temp path and replaces the previous imageTempFile.
     */
    private Intent selectOptionIntent() {
        List<Intent> intentList = new ArrayList<>();

        Intent pickPhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> listCam = getActivity().getPackageManager().queryIntentActivities(pickPhotoIntent, 0);
        Uri uri = null;
        try {
            uri = createImageUri(requireContext());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        for (ResolveInfo res : listCam) {
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The grant flags apply to the URI placed in ClipData, letting the camera app read and
            // write it without storage permissions of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("image", uri));
            intentList.add(intent);
        }

        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The camera entries appear next to the gallery through EXTRA_INITIAL_INTENTS rather than
        // as the chooser's target.
        Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));

        return chooserIntent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_IMAGE_REQUEST_CODE) {
            // A cancelled pick leaves an unused path; delete removes the file if a camera already
            // created it and otherwise just returns false.
            if (resultCode == Activity.RESULT_CANCELED) {
                try {
                    if (imageTempFile != null) {
                        imageTempFile.delete();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().log("Photo deletion exception:");
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // A capture given EXTRA_OUTPUT returns no data URI, so a result without one is
                // taken to mean the camera wrote straight into imageTempFile.
                if (data == null || data.getData() == null) {
                    imageUri = Uri.fromFile(imageTempFile);
                    Glide.with(requireContext()).load(imageUri.toString()).into(helpUserImage);
                    helpUserImage.setVisibility(View.VISIBLE);
                    changeHelpIcVisibility(View.GONE);
                } else {
                    try {
                        // A gallery pick is decoded and re-encoded as JPEG at quality 80 into
                        // imageTempFile, so the upload always reads that local file. If decoding
                        // yields null, nothing is attached.
                        Bitmap bitmap = getCapturedImage(data.getData());
                        if (bitmap == null) { return; }
                        OutputStream fOut = new BufferedOutputStream(new FileOutputStream(imageTempFile));
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);

                        fOut.close();
                    } catch (IOException e) {
                        FirebaseCrashlytics.getInstance().log("Photo compress exception:");
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    // The re-encoded JPEG carries no EXIF, so the gallery item's MediaStore
                    // orientation is copied into its EXIF tag; for example, a value of "90" is
                    // written as 6.
                    Uri uri = Uri.fromFile(imageTempFile);
                    String[] filePath = {MediaStore.Images.Media.ORIENTATION};
                    Cursor cursor = MediaStore.Images.Media.query(getActivity().getContentResolver(), data.getData(), filePath);
                    if (cursor != null && cursor.moveToFirst()) {
                        int orientColumnIndex = cursor.getColumnIndex(filePath[0]);
                        // Each row rewrites the same tag, so the last row's value is the one left
                        // in the file.
                        do {
                            String imageOrientation = cursor.getString(orientColumnIndex);
                            try {
                                ExifInterface exif = new ExifInterface(imageTempFile.getAbsolutePath());
                                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(degreesToExif(imageOrientation)));
                                exif.saveAttributes();
                            } catch (IOException e) {
                                FirebaseCrashlytics.getInstance().log("Photo exif exception:");
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        } while (cursor.moveToNext());
                    }
                    if (cursor != null) { cursor.close(); }
                    isCameraImage = true;
                    imageUri = uri;

                    Glide.with(requireContext()).load(imageUri.toString()).into(helpUserImage);
                    helpUserImage.setVisibility(View.VISIBLE);
                    changeHelpIcVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Decodes the picked URI with MediaStore.getBitmap before Android P and with ImageDecoder from
     * P on. An IOException or NullPointerException returns null, which makes onActivityResult
     * attach nothing.
     */
    private Bitmap getCapturedImage(Uri selectedImage) {
        Bitmap bitmap = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);
            } else {
                ImageDecoder.Source source = ImageDecoder.createSource(getActivity().getContentResolver(),
                        selectedImage);
                bitmap = ImageDecoder.decodeBitmap(source);
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Maps MediaStore orientation degrees to EXIF orientation codes: "90" gives 6, "180" gives 3
     * and "270" gives 8. Null, "0" or any other string gives 0, the EXIF undefined value.
     */
    public static int degreesToExif(String orientStr) {
        int rot = 0;
        if (orientStr == null)
            return rot;

        if (orientStr.equals("90")) {
            rot = ExifInterface.ORIENTATION_ROTATE_90;
        } else if (orientStr.equals("180")) {
            rot = ExifInterface.ORIENTATION_ROTATE_180;
        } else if (orientStr.equals("270")) {
            rot = ExifInterface.ORIENTATION_ROTATE_270;
        }

        return rot;
    }

    /**
     * Shows the activity's loading state, uploads the email, message and imageUri on an IO thread,
     * and handles the outcome on the main thread. doOnTerminate ends the loading state after both
     * success and error. On error the form keeps what was entered, so the user can send again.
     */
    private void onSendDataClick() {
        // Assumes the host is MainActivity; any other host makes this cast fail.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.onPageLoadStart();

        this.messageSendRequest = SendHelpMessageRequest.execute(userEmail.getText().toString(), userMessage.getText().toString(), imageUri)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnTerminate(mainActivity::onPageLoadFinish)
                .subscribe(() -> {
                    UiUtils.closeKeyboard(getActivity());
                    Toast.makeText(getContext(), getString(R.string.message_send), Toast.LENGTH_SHORT).show();
                    // refreshView clears imageUri, so a later send carries no image unless a new
                    // one is picked.
                    refreshView();
                    this.onMessageSent.run();
                }, (e) -> {
                    Timber.e(e, "Sending help message failed.");
                    Toast.makeText(getContext(), getString(R.string.message_send_error), Toast.LENGTH_SHORT).show();
                });
    }

    @Override
    public void onDestroyView() {
        // Disposing stops the success and error callbacks from touching views or the context once
        // the view is gone.
        if (this.messageSendRequest != null && !this.messageSendRequest.isDisposed()) {
            this.messageSendRequest.dispose();
            this.messageSendRequest = null;
        }
        super.onDestroyView();
    }
}
