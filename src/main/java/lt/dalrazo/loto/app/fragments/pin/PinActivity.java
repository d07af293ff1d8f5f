package lt.dalrazo.loto.app.fragments.pin;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import lt.dalrazo.loto.app.R;

/**
 * Asks for the PIN (Flow.UNLOCK, through UnlockFragment) or takes a new one (Flow.SET_PIN). A
 * logout it decides on is handed back to MainActivity as RESULT_LOGOUT.
 */
public class PinActivity extends AppCompatActivity implements PinLayout.Listener {

    public static final String EXTRA_FLOW = "flow";
    public static final int RESULT_LOGOUT = RESULT_FIRST_USER;

    public enum Flow {
        UNLOCK,
        SET_PIN
    }

    private Flow flow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flow = Flow.valueOf(getIntent().getStringExtra(EXTRA_FLOW));
        if (flow == Flow.UNLOCK) {
            setContentView(R.layout.activity_pin);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.pin_container, UnlockFragment.newInstance()).commit();
            }
        } else {
            PinLayout pinLayout = (PinLayout) getLayoutInflater().inflate(R.layout.fragment_pin, null);
            pinLayout.setListener(this);
            pinLayout.setPrompt(getString(R.string.pin_set_hint));
            pinLayout.setSkipPinButtonVisible(true);
            pinLayout.setForgotPinButtonVisible(false);
            pinLayout.setWrongUserButton(false);
            setContentView(pinLayout);
        }
    }

    public Flow getFlow() {
        return flow;
    }

    /**
     * Returns true when the PIN is wrong. Too many wrong PINs log the user out.
     */
    public boolean onUnlockAttempt(String pin) {
        PinManager pinManager = PinManager.getInstance();
        if (pinManager.checkPin(pin)) {
            pinManager.resetPinEnterAttempts();
            leave();
            return false;
        }
        pinManager.onPinEnterAttempt();
        if (pinManager.isTooManyEnterAttempts()) {
            onForgotPin();
        }
        return true;
    }

    public void onSkipPin() {
        PinManager.getInstance().setPinUnlockOn(false);
        leave();
    }

    public void onForgotPin() {
        setResult(RESULT_LOGOUT);
        finish();
    }

    public void onWrongUser() {
        onForgotPin();
    }

    @Override
    public void onPinEntered(String pin) {
        PinManager.getInstance().setPin(pin);
        PinManager.getInstance().setPinUnlockOn(true);
        leave();
    }

    @Override
    public void onSkipPinClicked() {
        onSkipPin();
    }

    @Override
    public void onForgotPinClicked() {
        onForgotPin();
    }

    @Override
    public void onWrongUserClicked() {
        onWrongUser();
    }

    /**
     * Back in the app, the PIN is not asked for again at once.
     */
    private void leave() {
        PinManager.getInstance().skipNextPinUnlock();
        finish();
    }
}
