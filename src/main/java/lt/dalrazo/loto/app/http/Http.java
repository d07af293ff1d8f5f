/*
 * Holds one process-wide pair of OkHttp clients, one for API calls and one for web pages. Both are
 * built from a base client that stores cookies in the Android WebView CookieManager, so sessions
 * are shared with WebViews. init must run before getInstance, which returns null until then, and
 * later init calls are ignored. Both clients add app headers for the app host and let
 * UserDataInterceptor track login state from responses; only the web client also reports page
 * titles and cart counts. loadPage returns the final URL and body after redirects, while the
 * request classes in this package use the API client directly.
 */
package lt.dalrazo.loto.app.http;

import android.content.Context;
import android.webkit.CookieManager;

import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.components.O_Preferences;
import lt.dalrazo.loto.app.components.PageTitleChangedListener;
import lt.dalrazo.loto.app.components.UserStateChangeListener;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class Http {
    /**
     * Set by init and never replaced; null until init has run.
     */
    private static Http instance;

    /**
     * Kept here so getUserAgentString can return it. setUserAgentString updates both this field
     * and the interceptor.
     */
    private String userAgentString = "Dalrazo Android v1.10.1";

    private final OkHttpClient apiHttpClient;
    private final OkHttpClient webHttpClient;
    private final PageTitleInterceptor pageTitleInterceptor;
    private final UserDataInterceptor userDataInterceptor;
    private final RequestHeadersInterceptor requestHeadersInterceptor;

    public static void init(Context context) {
        if (instance == null) {
            instance = new Http(context);
        }
    }

    public static Http getInstance() {
        return instance;
    }

    /**
     * Each interceptor is created once and shared by both clients. Listener sets, the user-agent
     * string and the redirect flag are therefore the same for API traffic and web traffic.
     */
    private Http(Context context) {
        String appHost = context.getString(R.string.app_host);

        pageTitleInterceptor = new PageTitleInterceptor(appHost);
        userDataInterceptor = new UserDataInterceptor(appHost, context);
        requestHeadersInterceptor = new RequestHeadersInterceptor(
            appHost,
            userAgentString,
            context.getString(R.string.o_app_key),
            context.getString(R.string.o_app_os),
            "1.10.1",
            O_Preferences.getInstallationGuidString()
        );

        // In the base client, cookies go through WebviewCookieHandler, redirects are followed
        // (including between http and https), and no response cache is used. Both clients derive
        // from it with newBuilder, so they share its connection pool and dispatcher.
        OkHttpClient baseHttpClient = new OkHttpClient.Builder()
            .cookieJar(new WebviewCookieHandler())
            .followRedirects(true)
            .followSslRedirects(true)
            .cache(null)
            .build();

        // API traffic is logged with bodies and web traffic with headers only. Both loggers mask
        // the token header and the Authorization header.
        HttpLoggingInterceptor apiLoggingInterceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);
        apiLoggingInterceptor.redactHeader("X-User-Token");
        apiLoggingInterceptor.redactHeader("Authorization");

        HttpLoggingInterceptor webLoggingInterceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.HEADERS);
        webLoggingInterceptor.redactHeader("X-User-Token");
        webLoggingInterceptor.redactHeader("Authorization");

        // Application interceptors run once per call, around any redirects. Network interceptors
        // run for each network request, including every redirect hop, so user data is read from
        // the response of each hop.
        apiHttpClient = baseHttpClient.newBuilder()
            .addInterceptor(requestHeadersInterceptor)
            .addNetworkInterceptor(userDataInterceptor)
            .addNetworkInterceptor(apiLoggingInterceptor)
            .build();

        // On the web client PageTitleInterceptor is an application interceptor, so it sees only
        // the final response of each call, with priorResponse holding the redirect chain.
        webHttpClient = baseHttpClient.newBuilder()
            .addInterceptor(requestHeadersInterceptor)
            .addInterceptor(pageTitleInterceptor)
            .addNetworkInterceptor(userDataInterceptor)
            .addNetworkInterceptor(webLoggingInterceptor)
            .build();
    }

    /**
     * Package-private, so only classes in this package can reach the raw clients.
     */
    OkHttpClient getApiHttpClient() {
        return apiHttpClient;
    }

    OkHttpClient getWebHttpClient() {
        return webHttpClient;
    }

    public Single<WebPageResponse> loadPage(String url) {
        return loadPage(url, false);
    }

    /**
     * The redirect flag lives in the shared PageTitleInterceptor and is read during execute. It
     * applies to the call made between the set and the reset.
     */
    public Single<WebPageResponse> loadPage(String url, boolean willBeRedirectAfterPostRequest) {
        return Single.fromCallable(() -> {
            pageTitleInterceptor.setNextRequestWillBeRedirectAfterPost(willBeRedirectAfterPostRequest);

            Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

            Response response = webHttpClient.newCall(request).execute();
            pageTitleInterceptor.resetNextRequestWillBeRedirectAfterPost();

            // The error message names the final request's URL, which differs from url when
            // redirects were followed.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException(String.format("Received HTTP %s while loading %s", response.code(), response.request().url()));
            }

            // The body is read before the response is closed. The URL comes from
            // response.request(), so after redirects the result carries the final URL rather than
            // the one passed in.
            String body = response.body().string();
            response.close();

            HttpUrl responseUrl = response.request().url();
            return new WebPageResponse(responseUrl, body);
        });
    }

    public void addPageTitleChangedListener(PageTitleChangedListener listener) {
        pageTitleInterceptor.addListener(listener);
    }

    public void removePageTitleChangedListener(PageTitleChangedListener listener) {
        pageTitleInterceptor.removeListener(listener);
    }

    public void addUserStateChangeListener(UserStateChangeListener listener) {
        userDataInterceptor.addListener(listener);
    }

    public void removeUserStateChangeListener(UserStateChangeListener listener) {
        userDataInterceptor.removeListener(listener);
    }

    /**
     * This only affects requests to the app host, because RequestHeadersInterceptor adds
     * User-Agent only there.
     */
    public void setUserAgentString(String userAgentString) {
        this.userAgentString = userAgentString;
        requestHeadersInterceptor.setUserAgentString(userAgentString);
    }

    public String getUserAgentString() {
        return userAgentString;
    }

    /**
     * Returns the four app identity headers; User-Agent is not included.
     */
    public Map<String, String> getRequestHeaders() {
        return requestHeadersInterceptor.getRequestHeaders();
    }


    /**
     * Bridges OkHttp's cookie jar to the WebView CookieManager, so cookies set by either side are
     * visible to the other.
     */
    public final class WebviewCookieHandler implements CookieJar {
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            // Each cookie is stored under the request URL in its Set-Cookie string form, which
            // keeps attributes such as domain and expiry.
            String urlString = url.toString();

            for (Cookie cookie : cookies) {
                CookieManager.getInstance().setCookie(urlString, cookie.toString());
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            String urlString = url.toString();
            String cookiesString = CookieManager.getInstance().getCookie(urlString);

            // A null or empty string means there are no cookies for this URL, and an empty list is
            // returned.
            if (cookiesString != null && !cookiesString.isEmpty()) {
                //We can split on the ';' char as the cookie manager only returns cookies
                //that match the url and haven't expired, so the cookie attributes aren't included
                String[] cookieHeaders = cookiesString.split(";");
                List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);

                for (String header : cookieHeaders) {
                    // Each part is parsed against the request URL, which supplies the domain and
                    // path, and parts that Cookie.parse rejects are dropped. For example, "a=1;
                    // b=2" is split into two parts and each part is parsed as its own cookie.
                    Cookie cookie = Cookie.parse(url, header);

                    if (cookie != null) {
                        cookies.add(cookie);
                    }
                }

                return cookies;
            }

            return Collections.emptyList();
        }

    }

}
