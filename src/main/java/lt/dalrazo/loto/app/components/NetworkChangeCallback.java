/*
 * Receives notice when a network connection becomes available or is lost.
 */
package lt.dalrazo.loto.app.components;

public interface NetworkChangeCallback {

    void onNetworkEnabled();

    void onNetworkDisabled();

}
