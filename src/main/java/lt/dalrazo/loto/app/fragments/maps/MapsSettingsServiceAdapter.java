/*
 * List adapter that builds one checkbox row per service, labelled with its name. A row's checked
 * state comes from the MapItemFilterServiceConfig with the same id, and toggling the box writes
 * that config's enabled flag in a Realm transaction. Services without such a config keep the
 * layout's default state, and their toggles save nothing.
 */
package lt.dalrazo.loto.app.fragments.maps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import io.realm.Realm;

import java.util.List;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.entitys.AppService;
import lt.dalrazo.loto.app.entitys.MapItemFilterServiceConfig;

public class MapsSettingsServiceAdapter extends ArrayAdapter<AppService> {

    /**
     * Holds only the checkbox of the row built most recently; each row's listener is bound to its
     * own service through the captured appService.
     */
    private CheckBox mapServiceCheckBox;
    private Realm realm;

    public MapsSettingsServiceAdapter(Context context, List<AppService> objects, Realm realm) {
        super(context, R.layout.drawer_list_item, objects);
        this.realm = realm;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppService appService = getItem(position);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A new row is inflated on every call; convertView is not reused.
        convertView = inflater.inflate(R.layout.map_settings_expand_layout, null, false);
        mapServiceCheckBox = convertView.findViewById(R.id.map_settings_expand_checkBox);
        mapServiceCheckBox.setText(appService.getName());

        if (realm.where(MapItemFilterServiceConfig.class).equalTo("id", appService.getId()).findFirst() != null) {
            //check the checkBox state based on DB value
            mapServiceCheckBox.setChecked(realm.where(MapItemFilterServiceConfig.class).equalTo("id", appService.getId()).findFirst().isEnabled());

        }
        // The listener is attached after the initial setChecked, so loading the stored state does
        // not write back to Realm.
        mapServiceCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (realm.where(MapItemFilterServiceConfig.class).equalTo("id", appService.getId()).findFirst() != null) {
                    realm.beginTransaction();
                    MapItemFilterServiceConfig mapItemFilterServiceConfig = realm.where(MapItemFilterServiceConfig.class)
                            .equalTo("id", appService.getId()).findFirst();
                    mapItemFilterServiceConfig.setEnabled(isChecked);
                    realm.commitTransaction();
                }
            }
        });
        return convertView;
    }
}
