/*
 * Receives the current page's URL, title, back-button visibility and cart item count whenever they
 * change.
 */
package lt.dalrazo.loto.app.components;

public interface PageTitleChangedListener {
    void onPageTitleChanged(String url, boolean showBackButton, String pageTitle, int cartItemCount);
}
