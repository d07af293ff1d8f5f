/*
 * Watches successful responses from the app host and tells registered listeners four things: the
 * final URL, the page title from a response header, the cart item count, and whether the page is
 * the result of a redirect after a POST. Http sets the redirect flag before a loadPage call and
 * resets it afterwards, and this interceptor reads the flag while the call runs. A redirect from
 * the ticket-claim URL forces the flag on for that report. Responses from other hosts, and
 * responses with an error status, pass through without notifying anyone.
 */
package lt.dalrazo.loto.app.http;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.components.PageTitleChangedListener;
import lt.dalrazo.loto.app.tools.DalrazoUrl;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class PageTitleInterceptor implements Interceptor {
    private static final String RESPONSE_HEADER_PAGE_TITLE = "X-PAGE-TITLE";
    private static final String RESPONSE_HEADER_CART_ITEM_COUNT = "X-CART-ITEM-COUNT";

    /**
     * A HashSet notifies listeners in no fixed order, and adding the same listener twice keeps a
     * single entry.
     */
    private final Set<PageTitleChangedListener> listeners = new HashSet<>();
    private boolean nextRequestWillBeRedirectAfterPostRequest;
    private final String appHost;

    PageTitleInterceptor(String appHost) {
        this.appHost = appHost;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        // The host is checked on the final request, so a redirect that ends outside the app host
        // is not reported.
        if (response.isSuccessful() && appHost.equals(response.request().url().host())) {
            String newTitle = response.header(RESPONSE_HEADER_PAGE_TITLE);
            int itemCount = extractCartItemCount(response.headers());
            // Copied to a local so that the override below changes only this report and not the
            // stored flag.
            boolean willBeRedirectAfterPostRequest = this.nextRequestWillBeRedirectAfterPostRequest;

            // A redirect from the withdraw ticket claim URL is treated as a redirect after a POST request.
            if (response.priorResponse() != null && DalrazoUrl.matches(response.priorResponse().request().url().toString(), R.string.withdraw_ticket_claim_url)) {
                willBeRedirectAfterPostRequest = true;
            }

            if (newTitle != null) {
                // Decoded as UTF-8 URL encoding, so "My%20Cart+1" becomes "My Cart 1". A missing
                // header stays null and is reported as null.
                newTitle = URLDecoder.decode(newTitle, StandardCharsets.UTF_8.name());
            }

            reportChange(response.request().url().toString(), willBeRedirectAfterPostRequest, newTitle, itemCount);
        }

        return response;
    }

    /**
     * A missing or non-numeric header gives 0: "3" gives 3, and "abc" gives 0.
     */
    private int extractCartItemCount(Headers headers) {
        if (headers.get(RESPONSE_HEADER_CART_ITEM_COUNT) != null) {
            try {
                return Integer.parseInt(headers.get(RESPONSE_HEADER_CART_ITEM_COUNT));
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    /**
     * Runs on the thread that executes the HTTP call.
     */
    private void reportChange(String url, boolean resultWillBeDisplayed, String newTitle, int cartItemCount) {
        for (PageTitleChangedListener listener : listeners) {
            listener.onPageTitleChanged(url, resultWillBeDisplayed, newTitle, cartItemCount);
        }
    }

    void addListener(PageTitleChangedListener listener) {
        listeners.add(listener);
    }

    void removeListener(PageTitleChangedListener listener) {
        listeners.remove(listener);
    }

    void setNextRequestWillBeRedirectAfterPost(boolean willBeRedirectAfterPostRequest) {
        this.nextRequestWillBeRedirectAfterPostRequest = willBeRedirectAfterPostRequest;
    }

    void resetNextRequestWillBeRedirectAfterPost() {
        this.nextRequestWillBeRedirectAfterPostRequest = false;
    }

}
