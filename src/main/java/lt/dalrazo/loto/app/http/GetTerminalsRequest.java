/*
 * Builds a deferred job that fetches terminal and service changes since the stored data timestamp
 * and applies them to the local Realm. Nothing runs until the returned Completable is subscribed,
 * and then the job runs on the subscribing thread. The JSON is parsed with a Gson from createGson,
 * which reads service id arrays into RealmLists. After the Realm transaction commits, the job
 * saves the server's new timestamp, syncs the map filter with the received services and empties
 * the terminal cluster cache. A failing HTTP status throws IOException before any local state
 * changes.
 */
package lt.dalrazo.loto.app.http;

import android.content.Context;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.reactivex.Completable;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.components.O_Preferences;
import lt.dalrazo.loto.app.components.RealmProvider;
import lt.dalrazo.loto.app.entitys.AppService;
import lt.dalrazo.loto.app.entitys.MapItemFilterTerminalsConfig;
import lt.dalrazo.loto.app.entitys.ServiceIds;
import lt.dalrazo.loto.app.entitys.Terminals;
import lt.dalrazo.loto.app.fragments.maps.TerminalClusterCache;
import lt.dalrazo.loto.app.tools.DalrazoUrl;

import okhttp3.Request;
import okhttp3.Response;

public class GetTerminalsRequest {
    public static Completable create(Context context) {
        return Completable.fromAction(() -> {
            // The stored timestamp is appended to the endpoint URL. It is only advanced after a
            // successful apply, so a run that fails sends the same request again next time.
            Request request = new Request.Builder()
                .get()
                .url(DalrazoUrl.getUrl(R.string.get_terminals_url) + O_Preferences.getAppDataTimestamp())
                .build();

            Response response = Http.getInstance().getApiHttpClient().newCall(request).execute();
            // The response is closed before throwing, and the Completable then reports the
            // IOException to its subscriber. Local data and the timestamp stay as they were.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException(String.format("GetTerminalsRequest failed with HTTP %d", response.code()));
            }

            // The body is read fully into a string and parsed in one step. JSON that does not fit
            // TerminalsResponse makes Gson throw, which ends the job with an error before the
            // Realm is touched.
            String responseBody = response.body().string();
            TerminalsResponse terminalsResponse = createGson().fromJson(responseBody, TerminalsResponse.class);
            response.close();

            // Additions, updates and removals run in one transaction, so readers see either the
            // old set or the fully applied one.
            // A transaction that throws is cancelled, and the instance is closed either way.
            Realm realm = RealmProvider.getInstance(context);
            try {
                realm.beginTransaction();

                // Each list is optional: a missing key leaves the field null and that part of the
                // update is skipped. copyToRealmOrUpdate inserts new objects and overwrites stored
                // ones that have the same primary key.
                if (terminalsResponse.addedTerminals != null) {
                    realm.copyToRealmOrUpdate(terminalsResponse.addedTerminals);
                }

                if (terminalsResponse.services != null) {
                    realm.copyToRealmOrUpdate(terminalsResponse.services);
                }

                // Removed ids become an Integer array because the Realm in() query takes an array,
                // and an empty list runs no query. Example: removed_terminals [3, 7] deletes the
                // Terminals rows with id 3 and 7.
                if (terminalsResponse.removedTerminals != null && terminalsResponse.removedTerminals.size() > 0) {
                    Integer[] values = terminalsResponse.removedTerminals.toArray(new Integer[terminalsResponse.removedTerminals.size()]);
                    realm.where(Terminals.class).in("id", values).findAll().deleteAllFromRealm();
                }

                realm.commitTransaction();
            } finally {
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                realm.close();
            }

            // Reached only after the commit succeeds, so the next request starts from the state
            // that was actually applied.
            O_Preferences.setAppDataTimestamp(terminalsResponse.timestamp);

            if(terminalsResponse.services!=null){
                MapItemFilterTerminalsConfig.syncServicesDataWithFilter(context, terminalsResponse.services);
            }

            // Cleared last, so cached clusters are rebuilt from the committed terminal set and not
            // from the old one.
            TerminalClusterCache.getInstance().resetCache();
        });
    }

    /**
     * A new Gson is made on each call. Fields declared by RealmObject itself are excluded, and any
     * field of type RealmList<ServiceIds> goes through the adapter below.
     */
    private static Gson createGson() {
        Type type = new TypeToken<RealmList<ServiceIds>>() {
        }.getType();

        // Reads a JSON array of strings into a RealmList of ServiceIds
        return new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                // Only fields whose declaring class is RealmObject are skipped, leaving the model
                // classes' own fields to be mapped.
                return f.getDeclaringClass().equals(RealmObject.class);
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        }).registerTypeAdapter(type, new TypeAdapter<RealmList<ServiceIds>>() {
            @Override
            public void write(JsonWriter out, RealmList<ServiceIds> valuesList) throws IOException {
                //empty
            }

            @Override
            public RealmList<ServiceIds> read(JsonReader in) throws IOException {
                RealmList<ServiceIds> adapterList = new RealmList<>();

                // Each string element becomes one ServiceIds, in order; for example ["a","b"]
                // gives a two-item list. A value that is not an array of strings makes the reader
                // throw.
                in.beginArray();
                while (in.hasNext()) {
                    adapterList.add(new ServiceIds(in.nextString()));
                }
                in.endArray();
                return adapterList;
            }
        }).create();
    }

    /**
     * Shape of the response JSON. Each field is filled from the key named in its annotation and
     * stays null when that key is absent.
     */
    private static class TerminalsResponse {
        @SerializedName("added_terminals")
        private List<Terminals> addedTerminals;

        @SerializedName("removed_terminals")
        private List<Integer> removedTerminals;

        @SerializedName("services")
        private List<AppService> services;

        @SerializedName("timestamp")
        private Long timestamp;

    }
}
