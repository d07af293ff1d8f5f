/*
 * Analytics event names; getEventName supplies the string EventHandler passes to logEvent.
 */
package lt.dalrazo.loto.app.tools;

public enum AppEvent {
    PAGE_VIEW("page_view");

    private final String eventName;

    AppEvent(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
