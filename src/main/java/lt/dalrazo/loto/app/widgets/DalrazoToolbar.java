/*
 * Top bar for MainActivity that stacks two toolbars in one frame: a main toolbar with title, back
 * arrow, cart badge, help button and drawer menu item, and a toolbar with only a close control. A
 * State value drives what is shown: getStateByUrl maps a page URL to a State, and setState applies
 * it by hiding the whole bar, showing only the close toolbar, or configuring the main one. While
 * attached, the bar listens to PageTitleProvider for cart counts and to UserDataStore to switch
 * the menu icon between its logged-in and logged-out forms. The context must be a MainActivity,
 * because the constructor casts it.
 */
package lt.dalrazo.loto.app.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.activities.MainActivity;
import lt.dalrazo.loto.app.components.PageTitleChangedListener;
import lt.dalrazo.loto.app.components.PageTitleProvider;
import lt.dalrazo.loto.app.components.UserDataStore;
import lt.dalrazo.loto.app.components.UserStateChangeListener;
import lt.dalrazo.loto.app.entitys.User;
import lt.dalrazo.loto.app.tools.DalrazoUrl;

public class DalrazoToolbar extends FrameLayout
        implements PageTitleChangedListener, UserStateChangeListener {
    private Toolbar mainToolbar;
    private Toolbar xToolbar;
    private MainActivity activity;
    private State currentState;
    private TextView title;
    private TextView cartItemCount;
    private FrameLayout cartButton;
    private ImageView helpButton;

    public DalrazoToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both layouts are inflated into this frame, and setState switches between them by
        // visibility.
        LayoutInflater.from(context).inflate(R.layout.view_toolbar_main, this, true);
        LayoutInflater.from(context).inflate(R.layout.view_toolbar_x, this, true);
        // Throws ClassCastException unless the view is created with a MainActivity context.
        activity = (MainActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mainToolbar = findViewById(R.id.toolbar_main);
        // The main toolbar becomes the activity's action bar, so its options menu and up arrow go
        // through the activity; the title is shown in a separate TextView instead.
        activity.setSupportActionBar(mainToolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_hardware_keyboard_arrow_left);
        title = findViewById(R.id.toolbar_title);
        cartItemCount = mainToolbar.findViewById(R.id.toolbar_cart_item_count);
        cartButton = mainToolbar.findViewById(R.id.toolbar_cart_item_count_container);
        helpButton = mainToolbar.findViewById(R.id.toolbar_help_button);
        cartButton.setOnClickListener(view -> activity.openCart());
        helpButton.setOnClickListener(view -> activity.openTicketCheckHelp());

        xToolbar = findViewById(R.id.toolbar_x);
        // The close control behaves as the back button.
        xToolbar.findViewById(R.id.toolbar_close_x).setOnClickListener(v -> activity.onBackPressed());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UserDataStore.getInstance().addListener(this);
        PageTitleProvider.getInstance().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        UserDataStore.getInstance().removeListener(this);
        PageTitleProvider.getInstance().removeListener(this);
    }

    /**
     * The drawer item's first icon reflects the login state at the moment the menu is created;
     * later changes arrive through onLogin and onLogout.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.main, menu);
        MenuItem item = menu.findItem(R.id.action_drawer);
        if (UserDataStore.getInstance().isLoggedIn()) {
            item.setIcon(R.drawable.menu_icon_connected);
        } else {
            item.setIcon(R.drawable.menu_icon);
        }
        return true;
    }

    /**
     * If the menu has not been created yet, findItem returns null and the call is skipped.
     */
    private void toggleMenuVisibility(boolean visibility) {
        MenuItem item = mainToolbar.getMenu().findItem(R.id.action_drawer);
        if (item != null) {
            item.setVisible(visibility);
        }
    }

    private void setMenuIcon(int icon) {
        MenuItem item = mainToolbar.getMenu().findItem(R.id.action_drawer);
        if (item != null) {
            item.setIcon(icon);
        }
    }

    @Override
    public void onPageTitleChanged(String newUrl, boolean showBack, String newTitle, int cartItems) {
        String countText = null;
        if (cartItems > 0) {
            countText = String.valueOf(cartItems);
        }
        cartItemCount.setText(countText);
    }

    @Override
    public void onLogin(User user) {
        setMenuIcon(R.drawable.menu_icon_connected);
    }

    @Override
    public void onLogout() {
        setMenuIcon(R.drawable.menu_icon);
    }

    @Override
    public void onUserDataChanged(User user) {
    }

    public AppActionBarDrawerToggle createActionBarDrawerToggle(DrawerLayout drawerLayout) {
        return new AppActionBarDrawerToggle(activity, drawerLayout, mainToolbar);
    }

    /**
     * Returns a copy, so callers can change it through a StateBuilder without altering the
     * toolbar; setState must have been called first, because the builder copies currentState.
     */
    public State getState() {
        return new StateBuilder(currentState).build();
    }

    /**
     * hidden overrides every other flag, and showX overrides the main-toolbar flags; in both cases
     * the later settings keep their old values. For example, a State from hide() only makes this
     * frame GONE.
     */
    public void setState(State state) {
        currentState = state;
        if (state.hidden) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        if (state.showX) {
            xToolbar.setVisibility(VISIBLE);
            mainToolbar.setVisibility(GONE);
            return;
        } else {
            xToolbar.setVisibility(GONE);
            mainToolbar.setVisibility(VISIBLE);
        }

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(state.showBack);
        // A non-transparent state uses the light yellow color resource; a default State is
        // transparent.
        mainToolbar.setBackgroundColor(state.transparent ? Color.TRANSPARENT : getResources().getColor(R.color.o_light_yellow));
        title.setText(state.title);
        // The cart button needs both showCart and a positive count from PageTitleProvider at this
        // moment; later count changes only update the badge text.
        cartButton.setVisibility(state.showCart && PageTitleProvider.getInstance().getCartItemCount() > 0 ? VISIBLE : GONE);
        helpButton.setVisibility(state.showHelp ? VISIBLE : GONE);
        toggleMenuVisibility(state.showMenu);
    }

    /**
     * Checks run in order and the first match wins. Login and registration pages get back and
     * menu, the games host hides the bar, the home page shows only the menu, and the check-ticket
     * page adds help to the default. Anything else, including a null URL, gets title, back, cart
     * and menu on an opaque bar. For example, a null URL with title T gives showBack, showCart and
     * showMenu true, transparent false, and title T.
     */
    public static State getStateByUrl(String currentUrl, String newTitle) {
        if (currentUrl != null) {
            if (DalrazoUrl.isLoginUrl(currentUrl)) {
                return new StateBuilder().showBack(true).showMenu(true).build();
            }
            if (DalrazoUrl.isRegistrationUrl(currentUrl)) {
                return new StateBuilder().showBack(true).showMenu(true).build();
            }
            if (DalrazoUrl.isGamesHost(currentUrl)) {
                return new StateBuilder().hide().build();
            }
            if (DalrazoUrl.isHomePage(currentUrl)) {
                return new StateBuilder().showMenu(true).build();
            }
            if (DalrazoUrl.isCheckTicketPage(currentUrl)) {
                return new StateBuilder().title(newTitle).showBack(true).showHelp(true).showCart(true).showMenu(true).transparent(false).build();
            }
        }
        return new StateBuilder().title(newTitle).showBack(true).showCart(true).showMenu(true).transparent(false).build();
    }

    /**
     * Defaults to every flag off, transparent on and no title; the private constructor means
     * instances come only from StateBuilder or copy.
     */
    public static class State {

        private boolean showBack = false;
        private boolean showHelp = false;
        private boolean showCart = false;
        private boolean showMenu = false;
        private boolean hidden = false;
        private boolean transparent = true;
        private boolean showX = false;
        private String title = null;

        private State() {

        }

        /**
         * Field-by-field copy in which the title reference is shared.
         */
        public State copy() {
            State result = new State();
            result.showX = this.showX;
            result.showBack = this.showBack;
            result.showHelp = this.showHelp;
            result.showCart = this.showCart;
            result.showMenu = this.showMenu;
            result.hidden = this.hidden;
            result.transparent = this.transparent;
            result.title = this.title;
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            State state = (State) o;

            if (showBack != state.showBack) return false;
            if (showHelp != state.showHelp) return false;
            if (showCart != state.showCart) return false;
            if (showMenu != state.showMenu) return false;
            if (showX != state.showX) return false;
            if (hidden != state.hidden) return false;
            if (transparent != state.transparent) return false;
            // Two null titles compare equal.
            return title != null ? title.equals(state.title) : state.title == null;
        }

        @Override
        public int hashCode() {
            // Folds the flags in as 0/1 digits in base 31, then the title hash, over the same
            // fields equals compares, so equal states hash alike.
            int result = (showBack ? 1 : 0);
            result = 31 * result + (showHelp ? 1 : 0);
            result = 31 * result + (showCart ? 1 : 0);
            result = 31 * result + (showMenu ? 1 : 0);
            result = 31 * result + (showX ? 1 : 0);
            result = 31 * result + (hidden ? 1 : 0);
            result = 31 * result + (transparent ? 1 : 0);
            result = 31 * result + (title != null ? title.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "State{" +
                    "showBack=" + showBack +
                    ", showHelp=" + showHelp +
                    ", showCart=" + showCart +
                    ", showMenu=" + showMenu +
                    ", showX=" + showX +
                    ", hidden=" + hidden +
                    ", transparent=" + transparent +
                    ", title='" + title + '\'' +
                    '}';
        }
    }

    /**
     * Changes a single State in place, and build returns that same object, so calling a setter
     * after build also changes the returned State.
     */
    public static class StateBuilder {
        private State state;

        public StateBuilder() {
            state = new State();
        }

        /**
         * Starts from a copy, so later setters leave copyState unchanged; copyState must not be
         * null.
         */
        public StateBuilder(State copyState) {
            state = copyState.copy();
        }

        public StateBuilder showBack(boolean v) {
            state.showBack = v;
            return this;
        }

        public StateBuilder showHelp(boolean v) {
            state.showHelp = v;
            return this;
        }

        public StateBuilder showCart(boolean v) {
            state.showCart = v;
            return this;
        }

        public StateBuilder showMenu(boolean v) {
            state.showMenu = v;
            return this;
        }

        public StateBuilder transparent(boolean v) {
            state.transparent = v;
            return this;
        }

        public StateBuilder title(String title) {
            state.title = title;
            return this;
        }

        public StateBuilder showX(boolean v) {
            state.showX = v;
            return this;
        }

        /**
         * The builder has no way to clear hidden; start from a new builder or from a state that is
         * not hidden.
         */
        public StateBuilder hide() {
            state.hidden = true;
            return this;
        }

        public State build() {
            return state;
        }

    }

}
