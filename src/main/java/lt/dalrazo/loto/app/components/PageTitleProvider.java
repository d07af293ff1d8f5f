/*
 * A single shared relay for page title changes. It remembers the latest URL, title and cart count
 * for later reads through its getters and forwards each change to every registered listener on the
 * main thread.
 */
package lt.dalrazo.loto.app.components;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class PageTitleProvider implements PageTitleChangedListener {

    private static PageTitleProvider instance;

    /**
     * Created lazily on first call. Every later call returns the same instance.
     */
    public static PageTitleProvider getInstance() {
        if (instance == null) {
            instance = new PageTitleProvider();
        }
        return instance;
    }

    private PageTitleProvider() {
    }

    private final Set<PageTitleChangedListener> listeners = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String url;
    private String pageTitle;
    private int cartItemCount;

    public String getUrl() {
        return url;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public int getCartItemCount() {
        return cartItemCount;
    }

    public void addListener(PageTitleChangedListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PageTitleChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Values are stored before the listeners are notified, so a getter called from a listener sees
     * the new values. Each listener call is posted to the main looper, so it runs later, even when
     * this method is already on the main thread.
     */
    @Override
    public void onPageTitleChanged(String url, boolean showBackButton, String pageTitle, int cartItemCount) {
        this.url = url;
        this.pageTitle = pageTitle;
        this.cartItemCount = cartItemCount;
        for (PageTitleChangedListener listener : listeners) {
            handler.post(() -> listener.onPageTitleChanged(url, showBackButton, pageTitle, cartItemCount));
        }
    }
}
