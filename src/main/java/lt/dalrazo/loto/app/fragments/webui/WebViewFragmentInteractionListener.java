/*
 * Declares host callbacks for page-load progress, help message and call actions, opening a game
 * and changing the PIN.
 */
package lt.dalrazo.loto.app.fragments.webui;

public interface WebViewFragmentInteractionListener {
    void onPageLoadStart();
    void onPageLoadFinish();
    void onHelpSendMessageCallback();
    void onHelpCallCallback(String phone);
    void onOpenGame(String url);
    void onChangePinCallback();
}
