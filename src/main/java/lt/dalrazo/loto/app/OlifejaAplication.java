package lt.dalrazo.loto.app;

import android.app.Application;
import android.content.Context;

import lt.dalrazo.loto.app.components.PageTitleProvider;
import lt.dalrazo.loto.app.components.UserDataStore;
import lt.dalrazo.loto.app.http.Http;
import lt.dalrazo.loto.app.tools.DataMigrator;

import timber.log.Timber;

public class OlifejaAplication extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        Http.init(this);
        Http.getInstance().addPageTitleChangedListener(PageTitleProvider.getInstance());
        Http.getInstance().addUserStateChangeListener(UserDataStore.getInstance());
        new DataMigrator(this).run();
    }
}
