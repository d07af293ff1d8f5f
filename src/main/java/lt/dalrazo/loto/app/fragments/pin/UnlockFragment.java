/*
 * Shows the PIN entry screen in unlock mode inside PinActivity and passes each layout event to
 * that activity. It greets the stored user when one exists, always hides the skip button, and
 * shows the forgot-PIN and wrong-user buttons only in the UNLOCK flow.
 */
package lt.dalrazo.loto.app.fragments.pin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.components.UserDataStore;
import lt.dalrazo.loto.app.entitys.User;

public class UnlockFragment extends Fragment implements PinLayout.Listener {

    private PinLayout pinLayout;
    private PinActivity activity;

    public static UnlockFragment newInstance() {
        Bundle args = new Bundle();
        UnlockFragment fragment = new UnlockFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here because onCreateView reads the flow from it; the host must be a
        // PinActivity or the cast throws.
        activity = (PinActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pinLayout = (PinLayout) inflater.inflate(R.layout.fragment_pin, container, false);
        pinLayout.setListener(this);
        User user = UserDataStore.getInstance().getUserData();
        // Name and salutation are set only when user data is loaded.
        if (user != null) {
            pinLayout.setUserName(user.getUserFirstName());
            pinLayout.setUserSalutation(user.getUserNameSalutation());
        }
        pinLayout.setPrompt(getString(R.string.pin_unlock_hint));
        pinLayout.setSkipPinButtonVisible(false);
        pinLayout.setForgotPinButtonVisible(activity.getFlow() == PinActivity.Flow.UNLOCK);
        pinLayout.setWrongUserButton(activity.getFlow() == PinActivity.Flow.UNLOCK);
        return pinLayout;
    }

    @Override
    public void onPinEntered(String pin) {
        // The activity decides the outcome; a true result means the attempt failed, so input is
        // cleared and a short snackbar is shown, with nothing done here otherwise.
        if (activity.onUnlockAttempt(pin)) {
            // wrong pin
            pinLayout.clearInput();
            Snackbar.make(getView(), getString(R.string.wrong_pin_text), Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSkipPinClicked() {
        activity.onSkipPin();
    }

    @Override
    public void onForgotPinClicked() {
        activity.onForgotPin();
    }

    @Override
    public void onWrongUserClicked() {
        activity.onWrongUser();
    }

}
