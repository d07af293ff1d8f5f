/*
 * Robolectric tests of how MainActivity starts. Launched from the launcher, it loads the home
 * page, sets up the toolbar for that page and syncs terminals into Realm. Started for a result by
 * another package, it finishes before it builds its views. print writes a text picture of the
 * toolbar, drawer, web view URL and page title to standard output, then checks that the drawer has
 * items.
 */
package lt.dalrazo.loto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import io.realm.Realm;

import lt.dalrazo.loto.app.activities.MainActivity;
import lt.dalrazo.loto.app.components.O_Preferences;
import lt.dalrazo.loto.app.components.RealmProvider;
import lt.dalrazo.loto.app.entitys.Terminals;
import lt.dalrazo.loto.app.widgets.CustomExpandLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start. Also the README's start command, which prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void launcherOpensHomePageAndRunsStartUpWork() {
        MainActivity activity = launch().get();
        waitForPage(activity, R.string.home_page_url);

        TextView title = activity.findViewById(R.id.toolbar_title);
        View cart = activity.findViewById(R.id.toolbar_cart_item_count_container);
        // On the home page the toolbar shows no title, no cart, no progress and no up arrow, but
        // it does show the drawer menu item.
        assertEquals("", title.getText().toString());
        assertEquals(View.GONE, cart.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar_main)).getMenu().findItem(R.id.action_drawer).isVisible());

        // The sync is done when the stored app-data timestamp becomes positive; only after that
        // can the Realm count be checked.
        waitFor("terminals sync", () -> O_Preferences.getAppDataTimestamp() > 0);
        Realm realm = RealmProvider.getInstance(activity);
        // Exactly 12 terminal rows must be stored after the sync.
        assertEquals(12, realm.where(Terminals.class).findAll().size());

        print(activity);
    }

    @Test
    public void startForResultByAnotherAppIsRefused() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The caller must be set before create, because the refusal happens while the activity is
        // being created: it finishes and never inflates the web view.
        shadowOf(controller.get()).setCallingActivity(new ComponentName("com.example.other", "com.example.other.Caller"));
        controller.create();
        assertTrue(controller.get().isFinishing());
        assertNull(controller.get().findViewById(R.id.web_view));
    }

    private void print(MainActivity activity) {
        StringBuilder out = new StringBuilder("\n=== screen ===\n");
        out.append("toolbar title: '").append(((TextView) activity.findViewById(R.id.toolbar_title)).getText()).append("'\n");
        // DISPLAY_HOME_AS_UP is bit 4, so options % 8 >= 4 tests that bit: 14 gives 6, so
        // back=true; 10 gives 2, so back=false.
        out.append("toolbar: back=").append(activity.getSupportActionBar().getDisplayOptions() % 8 >= 4)
                .append(" cart=").append(activity.findViewById(R.id.toolbar_cart_item_count_container).getVisibility() == View.VISIBLE)
                .append(" help=").append(activity.findViewById(R.id.toolbar_help_button).getVisibility() == View.VISIBLE)
                .append(" menu=").append(((Toolbar) activity.findViewById(R.id.toolbar_main)).getMenu().findItem(R.id.action_drawer).isVisible())
                .append('\n');
        CustomExpandLayout drawer = activity.findViewById(R.id.app_nav_drawer_layout);
        out.append("drawer:");
        // Each drawer child must contain a drawer_item_text TextView, or this loop throws.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            out.append(" [").append(((TextView) drawer.getChildAt(i).findViewById(R.id.drawer_item_text)).getText()).append(']');
        }
        out.append("\nwebview url: ").append(webView(activity).getUrl())
                .append("\npage title: ").append(lt.dalrazo.loto.app.components.PageTitleProvider.getInstance().getPageTitle())
                .append("\n==============\n");
        // Goes to standard output, so running this test prints the screen summary to the console.
        System.out.println(out);
        assertNotNull(drawer);
        assertTrue(drawer.getChildCount() > 0);
    }
}
