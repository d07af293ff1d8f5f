/*
 * Connects an activity's action bar or toolbar to a DrawerLayout and gives the base toggle the
 * open and close content descriptions. Opening and closing are left to the base class. While the
 * drawer slides, the dragged drawer view is raised above its siblings and a new layout pass is
 * requested.
 */
package lt.dalrazo.loto.app.widgets;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import lt.dalrazo.loto.app.R;

/**
 * Drawer toggle used for handling events between activity and drawer
 */
public class AppActionBarDrawerToggle extends ActionBarDrawerToggle {
    /**
     * Kept so onDrawerSlide can reorder the children of the same layout that the toggle listens
     * to.
     */
    private DrawerLayout mDrawerLayout;

    public AppActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout) {
        super(activity, drawerLayout, R.string.drawer_open_content_desc, R.string.drawer_close_content_desc);
        this.mDrawerLayout = drawerLayout;
    }

    public AppActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
        super(activity, drawerLayout, toolbar, R.string.drawer_open_content_desc, R.string.drawer_close_content_desc);
        this.mDrawerLayout = drawerLayout;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        super.onDrawerSlide(drawerView, slideOffset);
        // bringChildToFront only changes the child order, which keeps the drawer above the content
        // while it moves; requestLayout follows so the reordering takes effect.
        mDrawerLayout.bringChildToFront(drawerView);
        mDrawerLayout.requestLayout();
    }
}
