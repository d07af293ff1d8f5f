/*
 * Is told when a user logs in, when the user's data changes and when the user logs out.
 */
package lt.dalrazo.loto.app.components;

import lt.dalrazo.loto.app.entitys.User;

public interface UserStateChangeListener {

    void onLogin(User user);

    void onUserDataChanged(User user);

    void onLogout();

}
