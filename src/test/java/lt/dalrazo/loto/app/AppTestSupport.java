package lt.dalrazo.loto.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import lt.dalrazo.loto.app.activities.MainActivity;
import lt.dalrazo.loto.app.components.O_Preferences;
import lt.dalrazo.loto.app.components.PageTitleProvider;
import lt.dalrazo.loto.app.components.RealmProvider;
import lt.dalrazo.loto.app.components.UserDataStore;
import lt.dalrazo.loto.app.fragments.pin.PinManager;
import lt.dalrazo.loto.app.http.Http;
import lt.dalrazo.loto.app.tools.DalrazoUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of a run: the site stand-in on this machine, the device's ANDROID_ID, granted
 * start-up permissions, the main looper, and the WebView engine's page-loaded callbacks.
 */
public abstract class AppTestSupport {

    @BeforeClass
    public static void startSite() throws Exception {
        site.SiteServer.start(8080);
    }

    protected Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUpDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(ShadowCookieManager.class, "cookieManager", new DeviceCookieManager());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b8c1d9e7a4036");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The app's singletons outlive a test's application: drop them, as a new process would. */
    @After
    public void resetProcess() throws Exception {
        if (Realm.getDefaultConfiguration() != null) {
            Realm.deleteRealm(Realm.getDefaultConfiguration());
        }
        for (Class<?> c : new Class<?>[]{UserDataStore.class, PinManager.class, Http.class, PageTitleProvider.class}) {
            setStatic(c, "instance", null);
        }
        setStatic(O_Preferences.class, "appSharedPrefs", null);
        setStatic(RealmProvider.class, "config", null);
        onScreen = null;
        frame = null;
    }

    /**
     * A device's CookieManager may be used from any thread; Robolectric's keeps its cookies in a
     * plain list, and the app's OkHttp threads set them at the same time.
     */
    private static class DeviceCookieManager extends RoboCookieManager {
        @Override
        public synchronized void setCookie(String url, String value) {
            super.setCookie(url, value);
        }

        @Override
        public synchronized String getCookie(String url) {
            return super.getCookie(url);
        }

        @Override
        public synchronized void removeAllCookies(ValueCallback<Boolean> callback) {
            super.removeAllCookies(callback);
        }
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The activity on the screen, whose frames the host draws (animations advance as they are drawn). */
    private static Activity onScreen;
    private static Canvas frame;

    protected ActivityController<MainActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        onScreen = controller.get();
        return controller;
    }

    /** Runs the main looper, its clock going on as time passes, until the condition holds (15 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (onScreen != null && !onScreen.isDestroyed()) {
                View decor = onScreen.getWindow().getDecorView();
                if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
                    frame = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
                }
                decor.draw(frame);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        StringBuilder queue = new StringBuilder();
        Looper.getMainLooper().dump(line -> queue.append(line).append('\n'), "  ");
        fail("timed out waiting for " + what + "\nmain looper:\n" + queue);
    }

    protected static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    /**
     * Waits until the page at the path is shown, then reports it loaded as the WebView engine
     * would: a history entry and onPageFinished.
     */
    protected static void waitForPage(MainActivity activity, int pathResId) {
        String url = DalrazoUrl.getUrl(pathResId);
        WebView webView = webView(activity);
        ShadowWebView shadow = shadowOf(webView);
        waitFor("page " + url, () -> shadow.getLastLoadDataWithBaseURL() != null
                && shadow.getLastLoadDataWithBaseURL().baseUrl.equals(url));
        shadow.pushEntryToHistory(url);
        shadow.getWebViewClient().onPageFinished(webView, url);
        waitFor("page title of " + url, () -> url.equals(PageTitleProvider.getInstance().getUrl()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a link of the shown page. */
    protected static void tap(MainActivity activity, int pathResId) {
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, DalrazoUrl.getUrl(pathResId));
    }

    /**
     * A form on the shown page posted by the WebView itself (with its cookies), and the redirect
     * that follows it handed to the app as the WebView would. Returns the redirect's URL.
     */
    protected static String webPost(MainActivity activity, int pathResId, String form) throws Exception {
        String url = DalrazoUrl.getUrl(pathResId);
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "POST"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            post.setRequestProperty("Cookie", cookie);
        }
        post.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        post.getResponseCode();
        String location = new URL(new URL(url), post.getHeaderField("Location")).toString();
        post.disconnect();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
        return location;
    }

    /** The user logs in on the site's login page. */
    protected static void login(MainActivity activity, String email, String password) throws Exception {
        tap(activity, R.string.login_url);
        waitForPage(activity, R.string.login_url);
        webPost(activity, R.string.login_url, "email=" + email + "&password=" + password);
        waitForPage(activity, R.string.home_page_url);
        waitFor("login", () -> UserDataStore.getInstance().isLoggedIn());
    }

    /** A call from the page's JavaScript to one of the app's bridges. */
    protected static Object js(MainActivity activity, String bridge, String method, Object... args) throws Exception {
        Object target = shadowOf(webView(activity)).getJavascriptInterface(bridge);
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(target, args);
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(bridge + "." + method);
    }
}
