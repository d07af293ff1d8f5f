/*
 * Screen for choosing which map points to show, backed by Realm. Two checkboxes map to the
 * terminal and dealer flags of the filter config row with id 1. A list of every stored AppService
 * is shown through MapsSettingsServiceAdapter. Checkbox changes are written to Realm at once; the
 * save button only tells the listener that settings changed.
 */
package lt.dalrazo.loto.app.fragments.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import io.realm.RealmResults;

import java.util.List;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.entitys.AppService;
import lt.dalrazo.loto.app.entitys.MapItemFilterTerminalsConfig;
import lt.dalrazo.loto.app.fragments.BaseFragment;
import lt.dalrazo.loto.app.fragments.EventService;
import lt.dalrazo.loto.app.tools.AppScreen;
import lt.dalrazo.loto.app.widgets.CustomExpandLayout;

public class MapSettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, EventService {
    private CheckBox terminalsCheckBox;
    private CheckBox dealersCheckBox;
    private CustomExpandLayout mapsSettingsExpandLayout;
    private Button buttonSave;
    private MapSettingsUpdatedListener listener;
    private MapsSettingsServiceAdapter mapsSettingsAdapter;
    private List<AppService> activeServicesList;

    public interface MapSettingsUpdatedListener {
        void onMapSettingsUpdated();
    }

    public static MapSettingsFragment newInstance(){
        return new MapSettingsFragment();
    }

    /**
     * Must be set before the save button is pressed; the click handler reads this field at click
     * time and calls it without a null check.
     */
    public void setListener(MapSettingsUpdatedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.terminalsCheckBox = view.findViewById(R.id.map_settings_terminals_checkbox);
        this.dealersCheckBox = view.findViewById(R.id.map_settings_dealers_checkbox);
        this.buttonSave = view.findViewById(R.id.save_map_settings_button);
        this.mapsSettingsExpandLayout = view.findViewById(R.id.map_setting_services_expand_layout);

        buttonSave.setOnClickListener(v -> listener.onMapSettingsUpdated());
        terminalsCheckBox.setOnCheckedChangeListener(this);
        dealersCheckBox.setOnCheckedChangeListener(this);

        RealmResults<AppService> appServices = getRealm().where(AppService.class).findAll();
        // copyFromRealm gives detached objects, so the adapter's list does not follow later Realm
        // changes.
        activeServicesList = getRealm().copyFromRealm(appServices);
        mapsSettingsAdapter = new MapsSettingsServiceAdapter(getContext(), activeServicesList, getRealm());
        mapsSettingsExpandLayout.setAdapter(mapsSettingsAdapter);

        MapItemFilterTerminalsConfig filterTerminalsConfig = getRealm().where(MapItemFilterTerminalsConfig.class).equalTo("id", 1).findFirst();
        // The row is created before the checkboxes get their values, because setChecked below can
        // fire onCheckedChanged, which looks up the row with id 1 and writes to it.
        if (filterTerminalsConfig == null){
            getRealm().beginTransaction();
            filterTerminalsConfig = new MapItemFilterTerminalsConfig();
            filterTerminalsConfig.setDealersEnabled(true);
            filterTerminalsConfig.setTerminalEnabled(true);
            getRealm().copyToRealmOrUpdate(filterTerminalsConfig);
            getRealm().commitTransaction();
        }
        // Reads from the local object; if the row was just created, this is the unmanaged instance
        // holding true for both flags.
        terminalsCheckBox.setChecked(filterTerminalsConfig.isTerminalEnabled());
        dealersCheckBox.setChecked(filterTerminalsConfig.isDealersEnabled());
        logPageRelatedEvent(requireActivity().getApplicationContext(), AppScreen.MAP_SETTINGS);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each branch runs its own transaction, re-reads the id 1 row and sets one flag, so the
        // change is saved as soon as the box is toggled.
        switch (buttonView.getId()){
            case R.id.map_settings_terminals_checkbox:
                getRealm().beginTransaction();
                MapItemFilterTerminalsConfig mapItemFilterTerminalsConfig = getRealm().where(MapItemFilterTerminalsConfig.class).equalTo("id", 1).findFirst();
                mapItemFilterTerminalsConfig.setTerminalEnabled(isChecked);
                getRealm().commitTransaction();
                break;
            case R.id.map_settings_dealers_checkbox:
                getRealm().beginTransaction();
                MapItemFilterTerminalsConfig mapItemFilterOfficeConfig = getRealm().where(MapItemFilterTerminalsConfig.class).equalTo("id", 1).findFirst();
                mapItemFilterOfficeConfig.setDealersEnabled(isChecked);
                getRealm().commitTransaction();
                break;
        }
    }
}
