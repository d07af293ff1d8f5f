/*
 * Gives fragments a default helper that reports a screen view to EventHandler, passing the
 * application context rather than the caller's.
 */
package lt.dalrazo.loto.app.fragments;

import android.content.Context;

import lt.dalrazo.loto.app.tools.AppScreen;
import lt.dalrazo.loto.app.tools.EventHandler;

public interface EventService {

    default void logPageRelatedEvent(Context context, AppScreen event){
        EventHandler.trackPageEvent(context.getApplicationContext(), event);
    }
}
