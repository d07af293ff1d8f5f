/*
 * Shows a list of AppService values as rows for a location info window, each row showing the
 * service's name. Every getView call inflates a fresh row from location_info_window_expand_layout
 * and sets the row's text view to the service's name.
 */
package lt.dalrazo.loto.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.entitys.AppService;

public class InfoWindowServicesAdapter extends ArrayAdapter<AppService> {

    private TextView serviceText;

    public InfoWindowServicesAdapter(Context context, List<AppService> services) {
        super(context, R.layout.location_info_window_expand_layout, services);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppService selectedAppService = getItem(position);

        // The row is inflated without a parent, so it is not attached to the list here and any
        // convertView passed in is ignored.
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.location_info_window_expand_layout, null, false);

        serviceText = convertView.findViewById(R.id.location_window_textView);

        serviceText.setText(selectedAppService.getName());

        return convertView;
    }
}
