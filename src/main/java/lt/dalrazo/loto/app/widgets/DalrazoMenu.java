/*
 * Scrollable drawer panel that builds the navigation menu, shows the signed-in user's details and
 * keeps the login/logout and cart rows up to date. The constructor inflates the layout;
 * onFinishInflate then creates the fixed item list, binds it through DrawerAdapter into a
 * CustomExpandLayout, and routes item clicks to the Navigator. While attached to a window it
 * listens to UserDataStore and PageTitleProvider for login, logout, user-data and cart-count
 * events. setDrawer and setNavigator must be called before the drawer controls, the user and cart
 * updates, or item clicks are used, because each of these uses those fields directly.
 */
package lt.dalrazo.loto.app.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.activities.Navigator;
import lt.dalrazo.loto.app.adapters.DrawerAdapter;
import lt.dalrazo.loto.app.components.PageTitleChangedListener;
import lt.dalrazo.loto.app.components.PageTitleProvider;
import lt.dalrazo.loto.app.components.UserDataStore;
import lt.dalrazo.loto.app.components.UserStateChangeListener;
import lt.dalrazo.loto.app.entitys.User;
import lt.dalrazo.loto.app.tools.UiUtils;

public class DalrazoMenu extends ScrollView implements UserStateChangeListener, PageTitleChangedListener {

    private CustomExpandLayout navigationMenu;
    private DrawerLayout drawer;
    private TextView userName;
    private Navigator navigator;
    private DrawerAdapter drawerAdapter;
    private FirebaseAnalytics mFirebaseAnalytics;

    public DalrazoMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot true, the menu layout becomes this ScrollView's child; the
        // findViewById calls in onFinishInflate depend on it.
        LayoutInflater.from(context).inflate(R.layout.view_menu, this, true);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    public void setDrawer(DrawerLayout drawer) {
        this.drawer = drawer;
    }

    public void setNavigator(Navigator navigator) {
        this.navigator = navigator;
    }

    /**
     * The drawer sits at the END edge, and every drawer call in this class uses Gravity.END.
     */
    public boolean isOpen() {
        return this.drawer.isDrawerVisible(Gravity.END);
    }

    public void close() {
        this.drawer.closeDrawer(Gravity.END);
    }

    /**
     * Closes when visible unless locked open, otherwise opens unless locked closed. For example,
     * visible and LOCK_MODE_UNLOCKED closes it; hidden and LOCK_MODE_LOCKED_CLOSED does nothing;
     * visible and locked open reaches the second branch and calls openDrawer.
     */
    public void toggle() {
        int lockMode = this.drawer.getDrawerLockMode(Gravity.END);
        if (this.drawer.isDrawerVisible(Gravity.END) && lockMode != DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
            this.drawer.closeDrawer(Gravity.END);
        } else if (lockMode != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
            this.drawer.openDrawer(Gravity.END);
        }
    }

    /**
     * Closes first, then locks; setDrawerLockMode without a gravity applies to every drawer of the
     * layout.
     */
    public void lock() {
        this.close();
        this.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlock() {
        this.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Rebuilds every menu row from DrawerAdapter through CustomExpandLayout.refreshView.
     */
    public void refresh() {
        navigationMenu.refreshView();
    }


    @Override
    public void onLogin(User user) {
        updateUserData(user);
    }

    @Override
    public void onUserDataChanged(User user) {
        updateUserData(user);
    }

    /**
     * The rows are rebuilt first, so the header text and login/logout label set below land on the
     * views that are now in the menu.
     */
    private void updateUserData(User user) {
        refresh();
        userName.setVisibility(View.VISIBLE);
        String firstName = user.getUserFirstName();
        String lastName = user.getUserLastName();
        String userWallet = user.getUserWallet();

        String formattedUserData;
        // Chooses the first two format arguments: both names, one name with the other blank, the
        // email in the second slot, or the wallet in the second slot. The wallet is always the
        // third argument. For example, no names but an email gives ("", email, wallet); if nothing
        // is set, the header is blank.
        if (!isNullOrEmpty(firstName) && !isNullOrEmpty(lastName)) {
            formattedUserData = getContext().getString(R.string.drawer_user_info_text, firstName, lastName, userWallet);
        } else if (!isNullOrEmpty(firstName)) {
            formattedUserData = getContext().getString(R.string.drawer_user_info_text, firstName, "", userWallet);
        } else if (!isNullOrEmpty(lastName)) {
            formattedUserData = getContext().getString(R.string.drawer_user_info_text, "", lastName, userWallet);
        } else if (!isNullOrEmpty(user.getEmail())) {
            formattedUserData = getContext().getString(R.string.drawer_user_info_text, "", user.getEmail(), userWallet);
        } else if (!isNullOrEmpty(userWallet)) {
            formattedUserData = getContext().getString(R.string.drawer_user_info_text, "", userWallet, userWallet);
        } else {
            formattedUserData = "";
        }

        userName.setText(formattedUserData);

        DrawerAdapter.DrawerItem item;
        TextView tv;
        // The row is found by its LOGINLOGOUT tag, and its adapter item is looked up by the row's
        // index in navigationMenu, so the child order must match the adapter order.
        View loginlogoutItem = drawer.findViewWithTag(DrawerAdapter.DrawerItemEnum.LOGINLOGOUT);
        if (loginlogoutItem != null) {
            tv = loginlogoutItem.findViewById(R.id.drawer_item_text);
            item = drawerAdapter.getItem(navigationMenu.indexOfChild(loginlogoutItem));
            // Takes the label from the adapter item, replacing the login text that onLogout writes
            // directly on the row.
            tv.setText(item.getItemString());
        }
    }

    @Override
    public void onLogout() {
        userName.setText("");
        userName.setVisibility(View.GONE);
        TextView tv;
        View loginlogoutItem = drawer.findViewWithTag(DrawerAdapter.DrawerItemEnum.LOGINLOGOUT);
        if (loginlogoutItem != null) {
            tv = loginlogoutItem.findViewById(R.id.drawer_item_text);
            tv.setText(R.string.drawer_item_login);
        }
    }

    @Override
    public void onPageTitleChanged(String url, boolean showBack, String pageTitle, int count) {
        DrawerAdapter.DrawerItem item;
        TextView tv;
        View cartItem = drawer.findViewWithTag(DrawerAdapter.DrawerItemEnum.CART);
        if (cartItem != null) {
            tv = cartItem.findViewById(R.id.drawer_item_text);
            item = this.drawerAdapter.getItem(navigationMenu.indexOfChild(cartItem));

            if (count == 0) {
                tv.setText(item.getItemString());
            } else {
                tv.setText(cartItem.getContext().getString(R.string.drawer_cart_item_text, item.getItemString(), count));
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        navigationMenu = findViewById(R.id.app_nav_drawer_layout);

        // The layout's close button hides the drawer.
        findViewById(R.id.drawer_close_button).setOnClickListener((view) -> close());
        // Items are added in menu order, and the index lookups in updateUserData and
        // onPageTitleChanged rely on this order matching navigationMenu's children.
        List<DrawerAdapter.DrawerItem> items = new ArrayList<>();
        items.add(new DrawerAdapter.DrawerItem(DrawerAdapter.DrawerItemEnum.HOME, getContext().getString(R.string.drawer_item_start), R.drawable.pradzia, DrawerAdapter.DrawerItemStyleType.STYLE_NORMAL));
        items.add(new DrawerAdapter.DrawerItem(DrawerAdapter.DrawerItemEnum.MY_TICKETS, getContext().getString(R.string.drawer_item_my_tickets), R.drawable.mano_bilietai, DrawerAdapter.DrawerItemStyleType.STYLE_NORMAL));
        items.add(new DrawerAdapter.DrawerItem(DrawerAdapter.DrawerItemEnum.CHECK_TICKET, getContext().getString(R.string.drawer_item_check_ticket), R.drawable.tikrinti_bilieta, DrawerAdapter.DrawerItemStyleType.STYLE_NORMAL));
        items.add(new DrawerAdapter.DrawerItem(DrawerAdapter.DrawerItemEnum.BUY_TICKET, getContext().getString(R.string.drawer_item_buy_ticket), R.drawable.pirkti_bilieta, DrawerAdapter.DrawerItemStyleType.STYLE_NORMAL));
        items.add(new DrawerAdapter.DrawerItem(DrawerAdapter.DrawerItemEnum.CART, getContext().getString(R.string.drawer_item_cart), R.drawable.krepselis, DrawerAdapter.DrawerItemStyleType.STYLE_NORMAL));
        items.add(new DrawerAdapter.DrawerItem(DrawerAdapter.DrawerItemEnum.USER_PROFILE, getContext().getString(R.string.drawer_item_user_profile), R.drawable.mano_profilis, DrawerAdapter.DrawerItemStyleType.STYLE_INVERTED));
        items.add(new DrawerAdapter.DrawerItem(DrawerAdapter.DrawerItemEnum.HELP, getContext().getString(R.string.drawer_item_help), R.drawable.pagalba, DrawerAdapter.DrawerItemStyleType.STYLE_INVERTED));
        items.add(new DrawerAdapter.DrawerItem(DrawerAdapter.DrawerItemEnum.LOGINLOGOUT, getContext().getString(R.string.drawer_item_logout), R.drawable.atsijungti, DrawerAdapter.DrawerItemStyleType.STYLE_INVERTED));

        drawerAdapter = new DrawerAdapter(getContext(), items);
        navigationMenu.setAdapter(drawerAdapter);
        // Each click closes the drawer and hides the keyboard before navigating; the cast requires
        // the view's context to be an Activity.
        drawerAdapter.setDrawerItemClickListener((itemType) -> {
            close();
            UiUtils.closeKeyboard((Activity) getContext());
            switch (itemType) {
                case HOME:
                    navigator.openHome();
                    break;
                case MY_TICKETS:
                    navigator.openMyTickets();
                    break;
                case CHECK_TICKET:
                    navigator.openTicketCheck();
                    break;
                case FILL_ACCOUNT:
                    navigator.openFillAccount();
                    break;
                case BUY_TICKET:
                    navigator.openBuyTicket();
                    break;
                case CART:
                    navigator.openCart();
                    break;
                case USER_PROFILE:
                    navigator.openUserProfile();
                    break;
                case HELP:
                    navigator.openHelp();
                    break;
                case LOGINLOGOUT:
                    navigator.loginLogout();
                    break;
                default:
                    break;
            }
        });
        userName = findViewById(R.id.user_data_text_view);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        UserDataStore.getInstance().removeListener(this);
        PageTitleProvider.getInstance().removeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UserDataStore.getInstance().addListener(this);
        PageTitleProvider.getInstance().addListener(this);
    }

    /**
     * Treats null and "" the same; a whitespace-only string counts as present.
     */
    private boolean isNullOrEmpty(String str) {
        if (str == null) return true;
        return str.isEmpty();
    }
}
