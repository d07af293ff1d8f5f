/*
 * Builds the rows of the navigation drawer list from DrawerItem values. Each row gets a layout
 * picked by its style, a divider, a label and an icon. The login/logout label depends on
 * UserDataStore's login state at the moment the row is built. A click on a row passes that row's
 * DrawerItemEnum to the one registered DrawerItemClickListener, if any.
 */
package lt.dalrazo.loto.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.components.UserDataStore;

public class DrawerAdapter extends ArrayAdapter<DrawerAdapter.DrawerItem> {

    private DrawerItemClickListener drawerItemClickListener;

    public DrawerAdapter(Context context, List<DrawerItem> drawerItemList) {
        super(context, R.layout.layout_drawer_item, drawerItemList);
    }

    /**
     * Inflates a new row on each call, picked by style: STYLE_NORMAL uses layout_drawer_item and
     * STYLE_INVERTED uses layout_drawer_item2. A recycled convertView is replaced whenever either
     * style matches.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DrawerItem drawerItem = getItem(position);

        if (drawerItem.getDrawerItemStyleType() == DrawerItemStyleType.STYLE_NORMAL)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_drawer_item, parent, false);
        if (drawerItem.getDrawerItemStyleType() == DrawerItemStyleType.STYLE_INVERTED)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_drawer_item2, parent, false);

        TextView itemText = convertView.findViewById(R.id.drawer_item_text);
        ImageView itemIcon = convertView.findViewById(R.id.drawer_item_icon);
        View itemDivider = convertView.findViewById(R.id.drawer_item_divider);

        // CART and LOGINLOGOUT rows hide their divider with INVISIBLE, which keeps its space in
        // the layout. Every other row shows it.
        switch (drawerItem.getDrawerItemEnum()) {
            case CART:
                itemDivider.setVisibility(View.INVISIBLE);
                break;
            case LOGINLOGOUT:
                itemDivider.setVisibility(View.INVISIBLE);
                break;
            default:
                itemDivider.setVisibility(View.VISIBLE);
        }

        // The login/logout row shows its own itemString only while a user is logged in. Otherwise
        // it shows the login string resource, whatever itemString holds.
        if (getItem(position).getDrawerItemEnum() == DrawerItemEnum.LOGINLOGOUT) {
            if (UserDataStore.getInstance().isLoggedIn()) {
                itemText.setText(getItem(position).getItemString());
            } else {
                itemText.setText(R.string.drawer_item_login);
            }
        } else {
            itemText.setText(getItem(position).getItemString());
        }

        Integer itemDrawableId = getItem(position).getItemResId();

        // A null or 0 resource id leaves the icon the layout already has.
        if (itemDrawableId != null && itemDrawableId != 0) {
            itemIcon.setImageResource(getItem(position).getItemResId());
        }

        // The listener field is read at click time, so a listener set after the rows were built
        // still gets clicks. With none set, the click does nothing.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerItemClickListener != null) {
                    drawerItemClickListener.onItemClickListener(DrawerAdapter.this.getItem(position).getDrawerItemEnum());
                }
            }
        });

        // The tag holds the row's enum, so code holding only the View can tell which item it is.
        convertView.setTag(drawerItem.getDrawerItemEnum());

        return convertView;
    }

    public void setDrawerItemClickListener(DrawerItemClickListener drawerItemClickListener) {
        this.drawerItemClickListener = drawerItemClickListener;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Plain holder for one drawer row. Its fields are public and also have getters.
     */
    public static class DrawerItem {

        public DrawerItemEnum drawerItemEnum;
        public String itemString;
        public Integer itemResId;
        public DrawerItemStyleType drawerItemStyleType;

        public DrawerItem(DrawerItemEnum drawerItemEnum, String itemString, Integer itemResId, DrawerItemStyleType drawerItemStyleType) {
            this.drawerItemEnum = drawerItemEnum;
            this.itemString = itemString;
            this.itemResId = itemResId;
            this.drawerItemStyleType = drawerItemStyleType;
        }

        public DrawerItemEnum getDrawerItemEnum() {
            return drawerItemEnum;
        }

        public String getItemString() {
            return itemString;
        }

        public Integer getItemResId() {
            return itemResId;
        }

        public DrawerItemStyleType getDrawerItemStyleType() {
            return drawerItemStyleType;
        }

    }

    public interface DrawerItemClickListener {

        void onItemClickListener(DrawerItemEnum drawerItem);

    }

    /**
     * Identifies each drawer row. getView uses it to choose the divider and the label, and clicks
     * pass it on.
     */
    public enum DrawerItemEnum {
        HOME,
        MY_TICKETS,
        CHECK_TICKET,
        FILL_ACCOUNT,
        BUY_TICKET,
        CART,
        USER_PROFILE,
        TERMINALS,
        HELP,
        LOGINLOGOUT,
        OPEN_GAME
    }

    /**
     * Picks which of the two row layouts getView inflates.
     */
    public enum DrawerItemStyleType {
        STYLE_NORMAL,
        STYLE_INVERTED
    }

}
