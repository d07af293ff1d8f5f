/*
 * Drives a WebView by deciding, for each navigation, whether the WebView loads the URL itself or
 * whether the app fetches it through Http and feeds the body back with loadDataWithBaseURL; it
 * also routes games and external intents to other activities and shows a bundled error page on
 * HTTP or SSL failures. shouldInterceptRequest records the latest main-frame request URL and
 * whether it was a POST, so shouldOverrideUrlLoading can spot form-post redirects and a login post
 * that landed home without user data can be retried with app headers. Page start and finish
 * callbacks report load progress to MainActivity, switch PinManager in and out of the banking
 * flow, track page events and store the WebView history index in the activity's backstack.
 * JavaScript bridges are registered under fixed names, and their guarded methods answer only while
 * bridgeAllowed is set. setUrlChangeListener must be called before the first navigation, because
 * shouldOverrideUrlLoading calls that listener without a null check.
 */
package lt.dalrazo.loto.app.fragments.webui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appmanago.lib.AmProperties;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.activities.MainActivity;
import lt.dalrazo.loto.app.components.O_Preferences;
import lt.dalrazo.loto.app.components.UserDataStore;
import lt.dalrazo.loto.app.fragments.maps.MapEntities;
import lt.dalrazo.loto.app.fragments.pin.PinManager;
import lt.dalrazo.loto.app.http.Http;
import lt.dalrazo.loto.app.tools.AmHelper;
import lt.dalrazo.loto.app.tools.EventHandler;
import lt.dalrazo.loto.app.tools.DalrazoUrl;

import org.json.JSONException;

import timber.log.Timber;

public class DalrazoWebViewClient extends WebViewClient {
    /**
     * Notified on every onPageFinished; being a HashSet, a listener added twice is still called
     * once per page.
     */
    private Set<PageLoadedListener> pageLoadedListeners;
    private static final String MOBILE_INTERFACE_NAME = "Mobile";
    private static final String MOBILE_INTENTS_INTERFACE_NAME = "MobileIntents";
    private static final String MOBILE_EVENTS_INTERFACE_NAME = "MobileEvents";
    private static final String MANAGO_INTERFACE_NAME = "Appmanago";
    private static final String ERROR_PAGE_URL = "file:///android_asset/error.html";
    private static final String CARD_PAYMENT_URL = "estcard.ee";
    private final MainActivity activity;
    private final WebView webview;
    private final Handler handler;
    /**
     * Volatile because shouldInterceptRequest writes it off the main thread while
     * shouldOverrideUrlLoading reads it on the main thread.
     */
    private volatile boolean mostRecentRequestWasPost;
    /**
     * Set when an Http fetch subscribes and cleared on its success or error, so onPageFinished can
     * hold back onPageLoadFinish until the fetched body has been loaded.
     */
    private boolean isOkHttpPageLoadInProgress = false;
    private UrlChangeListener urlChangeListener;
    private ErrorHandlingListener errorHandlingListener;
    private Disposable pageLoadDisposable;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Same threading as mostRecentRequestWasPost; it holds the URL of the latest main-frame
     * request.
     */
    private volatile String mostRecentRequestUrl;
    /**
     * Holds the last URL seen by shouldOverrideUrlLoading, whether or not the app went on to load
     * it.
     */
    private String mostRecentLoadedUrl;
    // The bridges answer the app's own pages and its error page only, not an external page shown
    // in the same WebView. Read on the bridge thread.
    private volatile boolean bridgeAllowed = true;

    public interface ErrorHandlingListener {
        void reloadCurrentPage();
        void exitApp();
    }

    public interface UrlChangeListener {
        void onCurrentUrlChanged(String newUrl);
    }

    public interface PageLoadedListener {
        void onPageFinished(String url);
    }

    /**
     * The handler is bound to the main looper, so callbacks from intercept and bridge threads
     * reach the activity on the UI thread.
     */
    public DalrazoWebViewClient(MainActivity activity, WebView webview) {
        this.activity = activity;
        this.webview = webview;
        this.handler = new Handler(Looper.getMainLooper());
        pageLoadedListeners = new HashSet<>();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Runs for every resource request, but only main-frame requests update state; it always
     * returns null, so the WebView itself fetches every request it sees here.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Timber.d("shouldInterceptRequest: %s", request.getUrl().toString());
        if(request.isForMainFrame()) {
            // after a login form post landed on the home page without user data, reload the login url with app headers
            if (DalrazoUrl.isLoginUrl(mostRecentRequestUrl) && mostRecentRequestWasPost && DalrazoUrl.isHomePage(mostRecentLoadedUrl) && UserDataStore.getInstance().getUserData() == null) {
                Map<String, String> customHeaders = new HashMap<>();
                customHeaders.put("User-Agent", "Dalrazo Android v1.10.1");
                customHeaders.put("X-Mobile-App", webview.getContext().getString(R.string.o_app_key));
                customHeaders.put("X-Mobile-Os", webview.getContext().getString(R.string.o_app_os));
                customHeaders.put("X-Mobile-Version", "1.10.1");
                customHeaders.put("X-Mobile-Installation-Guuid", O_Preferences.getInstallationGuidString());
                // loadUrl has to run on the view's thread, and this callback runs off it, so the
                // reload is posted.
                view.post(() -> {
                    view.loadUrl(DalrazoUrl.getUrl(R.string.login_url), customHeaders);
                });
            }
            // These fields must be overwritten only after the login check above, which reads the
            // previous request's values.
            mostRecentRequestWasPost = request.getMethod().equalsIgnoreCase("POST");
            // remember the request so a following login form post can be detected
            mostRecentRequestUrl = request.getUrl().toString();
            // This step only ever clears the flag when navigation heads off-site, so bridges are
            // blocked before the page starts; onPageStarted is what sets it again.
            if (!DalrazoUrl.isDalrazoUrl(mostRecentRequestUrl) && !mostRecentRequestUrl.startsWith("file://")) {
                bridgeAllowed = false;
            }
            // This is a substring test on the whole URL, and a match gives the WebView a 50 dp top
            // margin.
            if (mostRecentRequestUrl.contains(CARD_PAYMENT_URL)) {
                changeWebViewMargin(50);
            }
            // Form posts to app pages start the load indicator here, posted to the main thread
            // because this callback runs off it.
            if (mostRecentRequestWasPost && DalrazoUrl.isDalrazoUrl(mostRecentRequestUrl)) {
                Timber.d("Starting to load %s %s", request.getMethod(), request.getUrl().toString());
                handler.post(activity::onPageLoadStart);
            }
        }
        return null;
    }

    /**
     * Sets the webview top margin (in dp) after a short delay.
     * */
    private void changeWebViewMargin(int margin) {
        if (activity != null) {
            activity.runOnUiThread(() -> {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webview.getLayoutParams();
                    params.topMargin = dpToPx(margin);
                    webview.setLayoutParams(params);
                },500);
            });
        }
    }

    /**
     * Uses the system display density and truncates the result; for example, 50 dp at density 2.75
     * is 137.5, which becomes 137 px.
     */
    private int dpToPx(int dp)
    {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Wraps the string in a synthetic main-frame GET with no gesture and empty headers, so both
     * overloads share one decision routine.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return shouldOverrideUrlLoading(view, new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        });
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        mostRecentLoadedUrl = url;
        urlChangeListener.onCurrentUrlChanged(url);
        Timber.d("Considering whether to override loading of %s", url);
        // A form post is a POST followed by navigation to a different URL. For example, a POST to
        // a login URL that then navigates to the home page gives true, while navigating back to
        // the same login URL gives false.
        boolean isFormPost = mostRecentRequestWasPost && !url.equals(mostRecentRequestUrl);
        // 'play game' results uri
        if (DalrazoUrl.isPlayGameUrl(url)) {
            Timber.d("Did override and stopped loading. Opening separate activity for games.");
            activity.onOpenGame(url);
            if (isFormPost) {
                // Marks the entry before the game so that back navigation passes over it.
                activity.getBackstack().skipPreviousEntryOnBack();
            }
            return true;
        } else if (url.contains("://dalrazo.app/openExternalUrl?url=")){
            // The limit of 2 keeps everything after the first marker intact, even if the target
            // contains the marker again.
            String[] separatedUrl = url.split(Pattern.quote("://dalrazo.app/openExternalUrl?url="), 2);
            // An empty target falls through to the later checks instead of launching anything.
            if (separatedUrl.length > 1 && !separatedUrl[1].isEmpty()) {
                return loadIntentUrl(view, separatedUrl[1]);
            }
        }
        // lets not handle non-Dalrazo urls natively
        if(!DalrazoUrl.isDalrazoUrl(url)) {
            Timber.d("Did not override, that's an external URL. Webview is handling the request.");
            return false;
        }
        // social logins are left to the webview
        if (DalrazoUrl.isSocialLogin(url)) {
            Timber.d("Did not override because that's a social login, webview is handling request.");
            return false;
        }
        // other urls are fetched 'manually' rather than by the webview
        if (pageLoadDisposable != null && !pageLoadDisposable.isDisposed()) {
            pageLoadDisposable.dispose();
            pageLoadDisposable = null;
        }

        // Fetches on the io scheduler and delivers on the main thread. On success it registers the
        // bridges, then loads the body with the response URL as both base and history URL, so
        // relative links resolve and later navigations come back here. On error it shows the error
        // page.
        pageLoadDisposable = Http.getInstance().loadPage(url, isFormPost)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(it -> activity.onPageLoadStart())
                .doOnSubscribe(it -> isOkHttpPageLoadInProgress = true)
                .subscribe((response) -> {
                    // The flag is cleared before loadDataWithBaseURL so that the onPageFinished it
                    // triggers reports the load as finished.
                    isOkHttpPageLoadInProgress = false;
                    urlChangeListener.onCurrentUrlChanged(response.getUrl().toString());
                    onLoadDataWithBaseURL(view, response.getUrl().toString());
                    view.loadDataWithBaseURL(response.getUrl().toString(),
                            response.getBody(),
                            "text/html",
                            "UTF-8",
                            response.getUrl().toString());
                }, e -> {
                    Timber.e(e);
                    isOkHttpPageLoadInProgress = false;
                    showErrorPage(view);
                });
        Timber.d("Did override, fetching with OkHttp.");
        return true;
    }

    private void trackPageEvent(String url, String title) {
        EventHandler.trackPageEvent(webview.getContext().getApplicationContext(), url, title);
    }

    /**
     * Parses an intent-scheme URI and clears its component and selector, so it resolves only by
     * action, data and the BROWSABLE category. It returns true once the URI parses, even if no
     * activity starts; it returns false on a parse error, which leaves the WebView to load the
     * wrapper URL.
     */
    private boolean loadIntentUrl(WebView view, String url) {
        trackPageEvent(url, view.getTitle());
        try {
            Context context = view.getContext();
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                view.stopLoading();
                PackageManager packageManager = context.getPackageManager();
                // When nothing matches as a default handler, the code falls back to ACTION_VIEW on
                // the raw string; ActivityNotFoundException is only printed.
                ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (info != null) {
                    context.startActivity(intent);
                } else {
                    // intent type is not opened with known app, opening browser
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Recomputed on every page start: true for app URLs and file pages, false otherwise.
        bridgeAllowed = DalrazoUrl.isDalrazoUrl(url) || url.startsWith("file://");
        activity.onPageLoadStart();
        // Facebook OAuth or login pages hand control to the activity's native Facebook login.
        if(DalrazoUrl.isFacebookOAuthUrl(url) || DalrazoUrl.isFacebookLoginUrl(url)) {
            activity.loginToFacebook();
        }
        // pages that need a full load are skipped here; others report DOM load completion
        if (!DalrazoUrl.shouldWaitForWholePageToLoad(url)){
            // Lets the page end the load indicator at DOMContentLoaded through the MobileEvents
            // bridge, rather than waiting for every resource to load.
            view.evaluateJavascript("javascript:document.addEventListener('DOMContentLoaded', function(){\n" +
                    "  if (" + MOBILE_EVENTS_INTERFACE_NAME + " != undefined && " + MOBILE_EVENTS_INTERFACE_NAME + ".onDomLoaded != undefined) { \n" +
                    "    " + MOBILE_EVENTS_INTERFACE_NAME + ".onDomLoaded(location.toString());\n" +
                    "  }\n" +
                    "});", null);
        }
    }

    /**
     * Called just before fetched HTML is handed to loadDataWithBaseURL, so the bridges exist on
     * the page that follows.
     */
    public void onLoadDataWithBaseURL(WebView view, String url) {
        injectJavaScript(view);
    }

    /**
     * Each call creates new bridge objects under the same four names, replacing any earlier ones.
     */
    private void injectJavaScript(WebView view) {
        view.addJavascriptInterface(new JavascriptInjects(), MOBILE_INTERFACE_NAME);
        view.addJavascriptInterface(new SendToManagoInject(), MANAGO_INTERFACE_NAME);
        view.addJavascriptInterface(new OpenInBrowserInject(), MOBILE_INTENTS_INTERFACE_NAME);
        view.addJavascriptInterface(new DomContentLoadedInject(), MOBILE_EVENTS_INTERFACE_NAME);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Tracking and listener notification come before the load-state logic, for every finished
        // URL including the error page.
        trackPageEvent(url, view.getTitle());
        for (PageLoadedListener listener : pageLoadedListeners) {
            listener.onPageFinished(url);
        }

        // OkHttp loads reset this flag when they complete; the error page always finishes loading
        if (!isOkHttpPageLoadInProgress || url.equals(ERROR_PAGE_URL )) {
            activity.onPageLoadFinish();
        }
        updatePinButtonInSettingsIfNeeded(view);
        // Any page that is neither an app page nor a file page counts as the banking flow for
        // PinManager.
        if (!DalrazoUrl.isDalrazoUrl(url) && !url.startsWith("file://")) {
            boolean isFirstPartInBankingFlow = false;
            try {
                // peek or its URL may be null; the caught NullPointerException leaves the flag
                // false.
                String previousUrl = activity.getBackstack().peek().getUrl();
                isFirstPartInBankingFlow = DalrazoUrl.isDalrazoUrl(previousUrl);
            } catch (NullPointerException e) {
                // Don't care if that's null
            }
            if (isFirstPartInBankingFlow && (DalrazoUrl.isGoogleOAuthUrl(url) || DalrazoUrl.isFacebookOAuthUrl(url))) {
                // push the oauth url, but only if it's the first one after a Dalrazo page
                activity.getBackstack().push(url);
            }
            PinManager.getInstance().onEnterBankingFlow();
        } else {
            PinManager.getInstance().onExitBankingFlow();
        }
        // store current position in webview history
        WebBackForwardList currentList = view.copyBackForwardList();
        activity.getBackstack().setCurrentWebviewHistoryItemIndex(currentList.getCurrentIndex());
        Timber.d("Current history item index: %d", currentList.getCurrentIndex());
        for(int i = currentList.getSize() - 1; i >= 0 ; i--) {
            Timber.d("History item %d: %s - %s - %s", currentList.getSize() - i, currentList.getItemAtIndex(i).getTitle(),
                    currentList.getItemAtIndex(i).getOriginalUrl(),
                    currentList.getItemAtIndex(i).getUrl());
        }


    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any SSL error replaces the page with the error page.
        showErrorPage(view);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Errors on subresources are ignored; only main-frame failures lead to the error page,
        // shown on a later main-loop turn.
        if(request.isForMainFrame()) {
            // The new RuntimeException gives the log entry a stack trace.
            Timber.e(new RuntimeException(), "App got HTTP %d error: %s\n URL: %s",
                    errorResponse.getStatusCode(),
                    errorResponse.getReasonPhrase(),
                    request.getUrl().toString());
            handler.post(() -> showErrorPage(view));
        }
    }

    /**
     * Returns without changes when checkNetwork reports false. Otherwise it cancels any Http fetch
     * so it cannot overwrite the error page, registers the bridges, loads the page and pushes its
     * URL onto the backstack.
     */
    private void showErrorPage(WebView view) {
        if (!activity.checkNetwork()) { return; }
        if (pageLoadDisposable != null && !pageLoadDisposable.isDisposed()) {
            pageLoadDisposable.dispose();
            pageLoadDisposable = null;
        }
        view.stopLoading();
        injectJavaScript(view);

        view.loadUrl(ERROR_PAGE_URL, null);
        activity.getBackstack().push(ERROR_PAGE_URL);
    }

    /**
     * Bridge methods run on a WebView background thread, so UI work is posted through handler; the
     * guarded methods return early, and isHelpChecked returns false, while bridgeAllowed is false.
     */
    class JavascriptInjects {
        @JavascriptInterface
        public void writeMessage() {
            if (!bridgeAllowed) { return; }
            handler.post(activity::onHelpSendMessageCallback);
        }
        @JavascriptInterface
        public void faq (String url) {
            if (!bridgeAllowed) { return; }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Opens the given URL in whatever activity handles ACTION_VIEW.
            activity.startActivity(browserIntent);
        }
        @JavascriptInterface
        public void call(String phoneNumber) {
            if (!bridgeAllowed) { return; }
            handler.post(() -> activity.onHelpCallCallback(phoneNumber));
        }
        @JavascriptInterface
        public void scanBarcode() {
            if (!bridgeAllowed) { return; }
            handler.post(activity::openTicketCheck);
        }
        @JavascriptInterface
        public void showHelp() {
            if (!bridgeAllowed) { return; }
            handler.post(activity::openTicketCheckHelp);
        }
        @JavascriptInterface
        public void isChecked(boolean checked) {
            if (!bridgeAllowed) { return; }
            O_Preferences.setSkipCheckTicketIntroHelp(checked);
        }
        @JavascriptInterface
        public boolean isHelpChecked() {
            return bridgeAllowed && O_Preferences.shouldSkipCheckTicketIntroHelp();
        }
        @JavascriptInterface
        public void changePin() {
            if (!bridgeAllowed) { return; }
            handler.post(activity::onChangePinCallback);
        }

        @JavascriptInterface
        public void showOnMap(final String entityName) {
            if (!bridgeAllowed) { return; }
            // "state1" selects terminals; any other name selects offices, and a null name throws.
            final MapEntities entityType = entityName.equals("state1") ? MapEntities.TERMINALS : MapEntities.OFFICES;
            handler.post(() -> activity.openTerminalsMap(entityType));
        }

        @JavascriptInterface
        public void injectData(String method, String idSelector, String classSelector, String tagSelector, String dataType){
        }
        @JavascriptInterface
        public void reloadCurrentPage() {
            if (!bridgeAllowed) { return; }
            handler.post(() -> errorHandlingListener.reloadCurrentPage());
        }
        @JavascriptInterface
        public void retryLoadPage() {
            // Delegates to reloadCurrentPage, so it is bound by the same guard.
            reloadCurrentPage();
        }
        @JavascriptInterface
        public void closeApp() {
            if (!bridgeAllowed) { return; }
            errorHandlingListener.exitApp();
        }
    }

    /**
     * The props string is parsed as JSON by AmHelper; on a JSONException the stack trace is
     * printed and the event is dropped.
     */
    class SendToManagoInject {
        @JavascriptInterface
        public void sendEventFirebase(String eventName, String props){
            if (!bridgeAllowed) { return; }
            handler.post(() -> {
                try {
                    AmProperties amProperties = AmHelper.parseJson(props);
                    Bundle firebaseParams = new Bundle();
                    // Each property's value is copied into the Bundle as a string, and a null
                    // value throws from requireNonNull.
                    for(String key : amProperties.getPropertiesCopy().keySet()) {
                        firebaseParams.putString(key, Objects.requireNonNull(amProperties.getPropertiesCopy().get(key)).getProperty());
                    }
                    EventHandler.trackEvent(activity.getApplicationContext(), eventName, firebaseParams);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
        @JavascriptInterface
        public void sendEvent(final String eventName, final String props) {
            if (!bridgeAllowed) { return; }
            handler.post(() -> {
                try {
                    AmProperties amProperties = AmHelper.parseJson(props);
                    AmHelper.customEvent(eventName, amProperties);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
        @JavascriptInterface
        public void sendFunction(String functionName, String functionParams) {
        }
    }

    class OpenInBrowserInject {
        @JavascriptInterface
        public void openExternalUrl(final String url){
            if (!bridgeAllowed) { return; }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(Intent.createChooser(intent, null));
        }
    }

    /**
     * This bridge has no bridgeAllowed check; it only ends the load indicator and ignores the url
     * argument.
     */
    class DomContentLoadedInject{
        @JavascriptInterface
        public void onDomLoaded(final String url){
            handler.post(activity::onPageLoadFinish);
        }
    }

    /**
     * Refreshes the PIN button label when the screen comes back, since the PIN state may have
     * changed meanwhile.
     */
    public void onResume() {
        updatePinButtonInSettingsIfNeeded(webview);
    }

    /**
     * Reads location.href through JavaScript. The result arrives JSON-encoded in quotes, which are
     * stripped before matching. On the profile update page it calls the page's
     * setPINcodeButtonName with "change" when a PIN is set and unlock is on, and with "setNew"
     * otherwise.
     */
    private void updatePinButtonInSettingsIfNeeded(WebView view) {
        view.evaluateJavascript("javascript:(function(){ return location.href })()", (address) -> {
            if (address != null) {
                // address is the same as URL, but also contains \" at the beginning and end of string
                address = address.replace("\"", "");
                if  (DalrazoUrl.matches(address, R.string.user_profile_update_url)) {
                    String buttonTitle = (PinManager.getInstance().isPinSet() && PinManager.getInstance().isPinUnlockOn()) ? "change" : "setNew";
                    view.evaluateJavascript("javascript:\n" +
                            "(function(){ \n" +
                            "    setPINcodeButtonName('" + buttonTitle +"');\n" +
                            "})()", null);
                }
            }
        });
    }

    /**
     * The listener is called from bridge methods, so it must be set before an error page or a
     * bridge calls it.
     */
    public void setErrorHandlingListener(ErrorHandlingListener errorHandlingListener) {
        this.errorHandlingListener = errorHandlingListener;
    }

    public void setUrlChangeListener(UrlChangeListener urlChangeListener) {
        this.urlChangeListener = urlChangeListener;
    }

    /**
     * Listeners are held until removePageLoadedListener is called.
     */
    public void addPageLoadedListener(PageLoadedListener pageLoadedListener) {
        pageLoadedListeners.add(pageLoadedListener);
    }

    public void removePageLoadedListener(PageLoadedListener pageLoadedListener) {
        pageLoadedListeners.remove(pageLoadedListener);
    }
}
