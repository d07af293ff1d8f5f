package lt.dalrazo.loto.app.fragments.pin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import lt.dalrazo.loto.app.R;

/**
 * PIN entry: a prompt, the user's salutation and name, a keypad and the skip, forgot-PIN and
 * wrong-user buttons. Reports the PIN once four digits are in.
 */
public class PinLayout extends LinearLayout {

    private static final int PIN_LENGTH = 4;

    public interface Listener {
        void onPinEntered(String pin);

        void onSkipPinClicked();

        void onForgotPinClicked();

        void onWrongUserClicked();
    }

    private final StringBuilder input = new StringBuilder();
    private Listener listener;
    private TextView prompt;
    private TextView userName;
    private TextView userSalutation;
    private TextView dots;
    private View skipButton;
    private View forgotButton;
    private View wrongUserButton;

    public PinLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        prompt = findViewById(R.id.pin_prompt);
        userName = findViewById(R.id.pin_user_name);
        userSalutation = findViewById(R.id.pin_user_salutation);
        dots = findViewById(R.id.pin_dots);
        skipButton = findViewById(R.id.pin_skip_button);
        forgotButton = findViewById(R.id.pin_forgot_button);
        wrongUserButton = findViewById(R.id.pin_wrong_user_button);
        skipButton.setOnClickListener(v -> listener.onSkipPinClicked());
        forgotButton.setOnClickListener(v -> listener.onForgotPinClicked());
        wrongUserButton.setOnClickListener(v -> listener.onWrongUserClicked());

        LinearLayout keypad = findViewById(R.id.pin_keypad);
        String[] rows = {"123", "456", "789", "0<"};
        for (String row : rows) {
            LinearLayout line = new LinearLayout(getContext());
            for (char key : row.toCharArray()) {
                Button button = new Button(getContext());
                button.setText(String.valueOf(key));
                button.setOnClickListener(v -> onKey(key));
                line.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            keypad.addView(line);
        }
    }

    private void onKey(char key) {
        if (key == '<') {
            if (input.length() > 0) {
                input.deleteCharAt(input.length() - 1);
            }
        } else if (input.length() < PIN_LENGTH) {
            input.append(key);
            if (input.length() == PIN_LENGTH && listener != null) {
                showInput();
                listener.onPinEntered(input.toString());
                return;
            }
        }
        showInput();
    }

    private void showInput() {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            shown.append('\u25CF');
        }
        dots.setText(shown);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setUserName(String name) {
        userName.setText(name);
    }

    public void setUserSalutation(String salutation) {
        userSalutation.setText(salutation);
    }

    public void setPrompt(String text) {
        prompt.setText(text);
    }

    public void setSkipPinButtonVisible(boolean visible) {
        skipButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setForgotPinButtonVisible(boolean visible) {
        forgotButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setWrongUserButton(boolean visible) {
        wrongUserButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void clearInput() {
        input.setLength(0);
        showInput();
    }
}
