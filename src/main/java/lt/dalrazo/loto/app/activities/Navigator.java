/*
 * Declares the navigation actions a host screen offers, such as home, tickets, account, cart,
 * profile, help and the terminals map. The two ticket help methods and the map method return the
 * fragment they open to the caller.
 */
package lt.dalrazo.loto.app.activities;

import lt.dalrazo.loto.app.fragments.help.TicketHelpFragment;
import lt.dalrazo.loto.app.fragments.maps.MapEntities;
import lt.dalrazo.loto.app.fragments.maps.OfficePlacesFragment;

public interface Navigator {

    void openHome();

    void openMyTickets();

    void openTicketCheck();

    void openFillAccount();

    void openVipData();

    void openBuyTicket();

    void openCart();

    void openUserProfile();

    void loginLogout();

    void openHelp();

    TicketHelpFragment openTicketCheckHelp();

    TicketHelpFragment openBarcodeScanHelp();

    OfficePlacesFragment openTerminalsMap(MapEntities entityToShow);

}
