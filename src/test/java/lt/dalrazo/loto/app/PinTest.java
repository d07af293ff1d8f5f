/*
 * Covers the PIN lock: setting it through the page bridge, the unlock prompt when MainActivity
 * returns to the front, the limit on wrong PINs, the cases that suppress the prompt, and moving an
 * old install's stored login and PIN into the current stores in the application's onCreate. The
 * helpers play the system's part: pinScreen stops MainActivity and builds the PinActivity it asked
 * to start for a result, enter presses keypad buttons by their labels, returnFrom hands the PIN
 * screen's result code back and resumes MainActivity, and backToFront sends the app to the
 * background and back. PinManager, UserDataStore and the shared preferences hold state that the
 * tests set and read directly.
 */
package lt.dalrazo.loto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;


import io.realm.Realm;

import lt.dalrazo.loto.app.activities.MainActivity;
import lt.dalrazo.loto.app.components.PageTitleProvider;
import lt.dalrazo.loto.app.components.RealmProvider;
import lt.dalrazo.loto.app.components.UserDataStore;
import lt.dalrazo.loto.app.entitys.UserData;
import lt.dalrazo.loto.app.fragments.pin.PinActivity;
import lt.dalrazo.loto.app.fragments.pin.PinManager;
import lt.dalrazo.loto.app.http.Http;
import lt.dalrazo.loto.app.tools.PinConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The PIN lock and the legacy migration.
 */
@RunWith(RobolectricTestRunner.class)
public class PinTest extends AppTestSupport {

    /** The PinActivity that MainActivity started, run as the system would run it. */
    private static PinActivity pinScreen(ActivityController<MainActivity> controller) {
        // MainActivity is paused and stopped first, as when the PIN screen covers it; peek leaves
        // the started intent in place so returnFrom can take it later.
        MainActivity main = controller.get();
        controller.pause().stop();
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(PinActivity.class.getName(), started.getComponent().getClassName());
        // The PIN screen is built and run with the very intent MainActivity started, so it sees
        // the same flow extras.
        return Robolectric.buildActivity(PinActivity.class, started).setup().get();
    }

    /**
     * Each digit is pressed by scanning every keypad row for buttons with that label, so "2580"
     * gives four clicks; the main looper is then idled so any work posted by the clicks runs.
     */
    private static void enter(PinActivity pin, String digits) {
        ViewGroup keypad = pin.findViewById(R.id.pin_keypad);
        for (char digit : digits.toCharArray()) {
            for (int row = 0; row < keypad.getChildCount(); row++) {
                ViewGroup keys = (ViewGroup) keypad.getChildAt(row);
                for (int i = 0; i < keys.getChildCount(); i++) {
                    Button key = (Button) keys.getChildAt(i);
                    if (key.getText().toString().equals(String.valueOf(digit))) {
                        key.performClick();
                    }
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pin screen finishes and hands its result back to MainActivity, which comes back to the front. */
    private static void returnFrom(PinActivity pin, ActivityController<MainActivity> controller) {
        MainActivity main = controller.get();
        assertTrue(pin.isFinishing());
        // Taking the started intent consumes it, and receiveResult delivers the PIN screen's
        // result code with no data.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(started, shadowOf(pin).getResultCode(), null);
        // MainActivity comes back to the front, which is where the app decides whether to prompt
        // again.
        controller.restart().start().resume();
    }

    private static void backToFront(ActivityController<MainActivity> controller) {
        // A plain trip to the background and back, which can trigger the unlock prompt.
        controller.pause().stop();
        controller.restart().start().resume();
    }

    /**
     * Sets a PIN through the profile page, unlocks with it after a wrong try, and then logs out
     * after three wrong ones.
     */
    @Test
    public void pinIsSetThroughTheBridgeAskedOnReturnAndTooManyWrongOnesLogOut() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        waitForPage(main, R.string.home_page_url);
        login(main, "jonas@example.lt", "slaptas1");
        tap(main, R.string.user_profile_update_url);
        waitForPage(main, R.string.user_profile_update_url);

        // The changePin bridge opens the PIN screen in the set flow.
        js(main, "Mobile", "changePin");
        PinActivity set = pinScreen(controller);
        assertEquals(PinActivity.Flow.SET_PIN, set.getFlow());
        enter(set, "2580");
        // Four digits are enough to store the PIN and turn the unlock on.
        assertTrue(PinManager.getInstance().isPinSet());
        assertTrue(PinManager.getInstance().isPinUnlockOn());
        returnFrom(set, controller);
        // Returning from the set flow does not ask for the PIN straight away.
        assertEquals(null, shadowOf(main).peekNextStartedActivityForResult());

        // back on the profile page its PIN button reads "change"
        WebView webView = webView(main);
        // The app evaluates JavaScript to read the page's URL; the test answers the callback with
        // the profile URL as a JSON string, after which the app labels the PIN button.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"http://localhost:8080/lt/profile\"");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("setPINcodeButtonName('change')"));

        // coming back to the app asks for the PIN: a wrong one is told and cleared, the right one lets in
        backToFront(controller);
        PinActivity unlock = pinScreen(controller);
        assertEquals(PinActivity.Flow.UNLOCK, unlock.getFlow());
        // The unlock screen greets the user by first name.
        assertEquals("Jonas", ((TextView) unlock.findViewById(R.id.pin_user_name)).getText().toString());
        enter(unlock, "1111");
        assertFalse(unlock.isFinishing());
        // A wrong PIN keeps the screen open and clears the entered dots.
        assertEquals("", ((TextView) unlock.findViewById(R.id.pin_dots)).getText().toString());
        enter(unlock, "2580");
        returnFrom(unlock, controller);
        assertTrue(UserDataStore.getInstance().isLoggedIn());

        // three wrong PINs log the user out and open the login page
        backToFront(controller);
        unlock = pinScreen(controller);
        enter(unlock, "0000");
        enter(unlock, "0001");
        // Two wrong PINs still keep the screen open.
        assertFalse(unlock.isFinishing());
        enter(unlock, "0002");
        // The third wrong PIN finishes with the logout result.
        assertEquals(PinActivity.RESULT_LOGOUT, shadowOf(unlock).getResultCode());
        returnFrom(unlock, controller);
        assertFalse(UserDataStore.getInstance().isLoggedIn());
        // The logout also removes the PIN and loads the login page.
        assertFalse(PinManager.getInstance().isPinSet());
        waitForPage(main, R.string.login_url);
    }

    /**
     * Checks that no prompt follows a page outside the site or the social login call, and the
     * forgot and skip buttons.
     */
    @Test
    public void noPromptInsideAPaymentFlowOrAfterASkip() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        waitForPage(main, R.string.home_page_url);
        login(main, "jonas@example.lt", "slaptas1");
        // The PIN is set directly in PinManager, skipping the set flow.
        PinManager.getInstance().setPin("2580");
        PinManager.getInstance().setPinUnlockOn(true);

        WebView webView = webView(main);
        // After a page outside the site has finished, coming back does not prompt.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://bank.example.com/pay");
        backToFront(controller);
        assertEquals(null, shadowOf(main).peekNextStartedActivityForResult());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost:8080/lt/cart");
        // The social login call suppresses only the next return; the return after it prompts
        // again.
        main.loginToFacebook();
        backToFront(controller);
        assertEquals(null, shadowOf(main).peekNextStartedActivityForResult());
        backToFront(controller);
        assertNotNull(shadowOf(main).peekNextStartedActivityForResult());

        // "forgot PIN" logs out; the set flow's skip turns the lock off
        PinActivity unlock = pinScreen(controller);
        // "Forgot PIN" finishes the screen with a result that logs the user out.
        unlock.findViewById(R.id.pin_forgot_button).performClick();
        returnFrom(unlock, controller);
        assertFalse(UserDataStore.getInstance().isLoggedIn());
        // The set flow is started directly, with the flow given as its name in the extra.
        PinActivity set = Robolectric.buildActivity(PinActivity.class,
                new Intent(main, PinActivity.class).putExtra(PinActivity.EXTRA_FLOW, "SET_PIN")).setup().get();
        set.findViewById(R.id.pin_skip_button).performClick();
        assertFalse(PinManager.getInstance().isPinUnlockOn());
    }

    /**
     * Checks that an old install's login and PIN are moved over on the first start only, and that
     * the moved PIN unlocks.
     */
    @Test
    public void oldInstallBecomesLoggedInUserWithPinOnce() throws Exception {
        String token = "tok-jonas-7f3a9c2e51d8";
        Realm realm = RealmProvider.getInstance(app);
        // The old user record is written to Realm as the old install kept it.
        UserData legacy = new UserData();
        legacy.setUserId("101");
        legacy.setUserToken(token);
        legacy.setUserFirstName("Jonas");
        legacy.setUserLastName("Petraitis");
        legacy.setEmail("jonas@example.lt");
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(legacy);
        realm.commitTransaction();
        // The old PIN is encoded with the first third of the token as key: the token has 22
        // characters, so 22 / 3 = 7 characters are used. The keypad keys 7, 4, 1, 0 are the PIN
        // entered later.
        String pin = PinConverter.encodeToString(app,
                "{\"key1\":\"KEY_PAD_7\",\"key2\":\"KEY_PAD_4\",\"key3\":\"KEY_PAD_1\",\"key4\":\"KEY_PAD_0\"}",
                token.substring(0, token.length() / 3));
        // The old install's login flags and PIN are in USER_PREFS.
        app.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).edit()
                .putBoolean("user_is_logged_in", true).putString("user_id", "101").putString("user_pin", pin).commit();
        // Clearing the data_migrator preferences lets the migration run on the next onCreate.
        app.getSharedPreferences("data_migrator", Context.MODE_PRIVATE).edit().clear().commit();
        // and the old install's WebView kept its session cookie with the site
        java.net.HttpURLConnection session = (java.net.HttpURLConnection) new java.net.URL("http://localhost:8080/lt/login").openConnection();
        // The token is posted to the login page without following the redirect, so the session
        // cookie can be read from this response and handed to the WebView's CookieManager.
        session.setInstanceFollowRedirects(false);
        session.setDoOutput(true);
        session.getOutputStream().write(("data%5Btoken%5D=" + token).getBytes());
        session.getResponseCode();
        android.webkit.CookieManager.getInstance().setCookie("http://localhost:8080/", session.getHeaderField("Set-Cookie"));

        // the app starts: the migration runs in the application's onCreate
        setStatic(UserDataStore.class, "instance", null);
        setStatic(Http.class, "instance", null);
        setStatic(PageTitleProvider.class, "instance", null);
        app.onCreate();
        assertTrue(UserDataStore.getInstance().isLoggedIn());
        assertEquals(token, UserDataStore.getInstance().getLoginToken());
        assertEquals("Jonas", UserDataStore.getInstance().getUserData().getUserFirstName());
        // A migrated user with a PIN is asked to unlock.
        assertTrue(PinManager.getInstance().shouldRequestPinUnlock());

        PinActivity unlock = pinScreen(launch());
        // The migrated PIN is accepted.
        enter(unlock, "7410");
        assertTrue(unlock.isFinishing());

        // once: a later start leaves what is stored alone
        PinManager.getInstance().setPinUnlockOn(false);
        // Without clearing data_migrator again, this onCreate does not redo the migration, so the
        // lock stays off.
        app.onCreate();
        assertFalse(PinManager.getInstance().isPinUnlockOn());
    }

    /**
     * Checks that an old install whose PIN was skipped ends with the lock off and stays logged
     * out.
     */
    @Test
    public void legacyPinSkippedTurnsTheLockOff() throws Exception {
        app.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).edit()
                .putBoolean("user_is_logged_in", true).putString("user_id", "102").putBoolean("pin_skip", true).commit();
        app.getSharedPreferences("data_migrator", Context.MODE_PRIVATE).edit().clear().commit();
        app.onCreate();
        assertFalse(PinManager.getInstance().isPinUnlockOn());
        assertFalse(UserDataStore.getInstance().isLoggedIn());
    }
}
