package lt.dalrazo.loto.app.fragments;

import androidx.fragment.app.Fragment;

import io.realm.Realm;

import lt.dalrazo.loto.app.OlifejaAplication;
import lt.dalrazo.loto.app.components.RealmProvider;

/**
 * Super-class for main activity's fragments.
 */
public class BaseFragment extends Fragment {

    /**
     * The Realm is obtained with the application context, so no Activity reference is handed to
     * RealmProvider.
     */
    protected Realm getRealm() {
        return RealmProvider.getInstance(OlifejaAplication.getContext());
    }

    /**
     * Overrides return true when they consumed the press; false leaves it to the caller.
     */
    public boolean onBackPressed() {
        // handle back button press, assumed as not handled
        return false;
    }
}
