/*
 * Shows the ticket-check help screen and hands the close tap to a CloseListener supplied by the
 * host. When the screen was opened automatically rather than by the user, it also offers a
 * checkbox whose state is stored in preferences as whether to skip this help.
 */
package lt.dalrazo.loto.app.fragments.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.components.O_Preferences;
import lt.dalrazo.loto.app.fragments.BaseFragment;
import lt.dalrazo.loto.app.fragments.EventService;
import lt.dalrazo.loto.app.tools.AppScreen;

public class TicketHelpFragment extends BaseFragment implements EventService {

    private final static String KEY_IS_USER_INITIATED = "is_user_initiated";

    private CloseListener closeListener;

    /**
     * The flag goes into the arguments Bundle so that it survives recreation of the fragment,
     * which a plain field would not.
     */
    public static TicketHelpFragment newInstance(boolean isUserInitiated) {
        TicketHelpFragment fragment = new TicketHelpFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putBoolean(KEY_IS_USER_INITIATED, isUserInitiated);
        return fragment;

    }

    public void doOnClose(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ticket_help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View closeImg = view.findViewById(R.id.toolbar_close_x);
        closeImg.setOnClickListener(v -> {
            // doOnClose must have been called before the user taps close.
            closeListener.handleClose();
        });

        CheckBox checkBox = view.findViewById(R.id.ticket_help_checkbox);
        // If the argument is missing, the default true hides the checkbox, as for a user-initiated
        // open. Each toggle writes the preference at once, so unchecking undoes a skip.
        checkBox.setVisibility(getArguments().getBoolean(KEY_IS_USER_INITIATED, true) ? View.GONE : View.VISIBLE);
        checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            O_Preferences.setSkipCheckTicketIntroHelp(isChecked);
        });
        logPageRelatedEvent(requireActivity().getApplicationContext(), AppScreen.TICKET_HELP);
    }

    public interface CloseListener {
        void handleClose();
    }
}
