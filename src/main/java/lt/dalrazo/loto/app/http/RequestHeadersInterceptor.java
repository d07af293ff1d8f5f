/*
 * For requests whose host equals the app host, adds the user agent, app key, OS, version and
 * installation id headers, replacing any values already set. Requests to other hosts pass through
 * unchanged. All values except the user agent are fixed at construction, and getRequestHeaders
 * exposes four of them as a map.
 */
package lt.dalrazo.loto.app.http;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RequestHeadersInterceptor implements Interceptor {
    public static final String HEADER_USER_AGENT = "User-Agent";
    public static final String HEADER_APP_KEY = "X-Mobile-App";
    public static final String HEADER_OS = "X-Mobile-Os";
    public static final String HEADER_APP_VERSION = "X-Mobile-Version";
    public static final String HEADER_APP_INSTALLATION_GUID = "X-Mobile-Installation-Guuid";

    private final String operatingSystem;
    private final String appVersion;
    private final String installationGuid;
    private final String appHost;
    private final String appKey;
    private String userAgentString;

    RequestHeadersInterceptor(String appHost, String userAgentString, String appKey, String operatingSystem, String appVersion, String installationGuid) {
        this.appHost = appHost;
        this.userAgentString = userAgentString;
        this.appKey = appKey;
        this.operatingSystem = operatingSystem;
        this.appVersion = appVersion;
        this.installationGuid = installationGuid;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request sourceRequest = chain.request();

        if(appHost.equals(chain.request().url().host())) {
            Request newRequest = chain.request().newBuilder()
                .header(HEADER_USER_AGENT, userAgentString)
                .header(HEADER_APP_KEY, appKey)
                .header(HEADER_OS, operatingSystem)
                .header(HEADER_APP_VERSION, appVersion)
                .header(HEADER_APP_INSTALLATION_GUID, installationGuid)
                .build();
            return chain.proceed(newRequest);
        }
        return chain.proceed(sourceRequest);
    }

    /**
     * The new value applies to requests intercepted after this call.
     */
    void setUserAgentString(String userAgentString) {
        this.userAgentString = userAgentString;
    }

    /**
     * A new map is built on each call, so callers can change it without affecting the interceptor.
     * User-Agent is left out.
     */
    Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_APP_KEY, appKey);
        headers.put(HEADER_OS, operatingSystem);
        headers.put(HEADER_APP_VERSION, appVersion);
        headers.put(HEADER_APP_INSTALLATION_GUID, installationGuid);

        return headers;
    }
}
