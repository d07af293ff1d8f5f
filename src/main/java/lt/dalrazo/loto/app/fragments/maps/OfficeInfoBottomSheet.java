/*
 * Bottom sheet that shows an office's address, its working hours and its distance from the user.
 * newInstance stores both values in the fragment's argument bundle, and onCreate reads them back.
 * They are therefore available again when the framework recreates the fragment.
 */
package lt.dalrazo.loto.app.fragments.maps;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.entitys.Office;

public class OfficeInfoBottomSheet extends BottomSheetDialogFragment {
    /**
     * Bundle keys shared by newInstance and onCreate; each value must be written and read under
     * the same key.
     */
    private static String OFFICE_BUNDLE_KEY = "office";
    private static String USER_LOCATION_BUNDLE_KEY = "userLocation";

    private Office office;
    private Location userLocation;

    /**
     * Both values must be non-null, since onCreateView dereferences them.
     */
    static OfficeInfoBottomSheet newInstance(Office office, Location userLocation){
        OfficeInfoBottomSheet officeInfoBottomSheet = new OfficeInfoBottomSheet();
        Bundle bundle = new Bundle();
        bundle.putSerializable(OFFICE_BUNDLE_KEY, office);
        bundle.putParcelable(USER_LOCATION_BUNDLE_KEY, userLocation);
        officeInfoBottomSheet.setArguments(bundle);
        return officeInfoBottomSheet;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The arguments must have been set by newInstance; getArguments is used without a null
        // check.
        office = (Office) getArguments().getSerializable(OFFICE_BUNDLE_KEY);
        userLocation = getArguments().getParcelable(USER_LOCATION_BUNDLE_KEY);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.office_bottom_sheet, container, false);
        TextView bottomSheetTextDistance = view.findViewById(R.id.bottomsheet_text_distance);
        TextView bottomSheetTextOfficeName = view.findViewById(R.id.bottomsheet_text_office_name);
        TextView bottomSheetTextWorkingHours = view.findViewById(R.id.bottomsheet_text_working_hours);

        Location itemLocation = new Location("");
        itemLocation.setLatitude(office.getLocation().latitude);
        itemLocation.setLongitude(office.getLocation().longitude);

        // distanceTo gives metres; the value is divided by 1000 and shown unformatted, so 1234.5 m
        // appears as "1.2345".
        bottomSheetTextDistance.setText(getString(R.string.distance_to_point, Float.valueOf(userLocation.distanceTo(itemLocation) / 1000).toString()));
        bottomSheetTextOfficeName.setText(office.getAddress());
        bottomSheetTextWorkingHours.setText(office.getWorkHours());

        return view;
    }
}
