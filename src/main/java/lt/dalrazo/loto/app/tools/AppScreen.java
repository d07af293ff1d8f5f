/*
 * Enumerates in-app screens, each carrying a snake_case event name string that getEventName
 * returns; trackPageEvent reports these screens as page views.
 */
package lt.dalrazo.loto.app.tools;

public enum AppScreen {
    HOME("home_screen"),
    GAMES("games_screen"),
    PIN("pin_screen"),
    BARCODE_SCANNER("barcode_scanner_screen"),
    HELP("help_screen"),
    TICKET_HELP("ticket_help_screen"),
    MAP_SETTINGS("map_settings_screen"),
    OFFICE_PLACES("office_places_screen");

    private final String eventName;

    AppScreen(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
