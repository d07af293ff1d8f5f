/*
 * Posts the user's push-notification consent, with the stored login token as a Bearer header. Only
 * on a 2xx response does it copy the value into the stored user and notify UserDataStore. A failed
 * status leaves local data unchanged, and the Completable still completes without error.
 */
package lt.dalrazo.loto.app.http;

import io.reactivex.Completable;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.components.UserDataStore;
import lt.dalrazo.loto.app.entitys.User;
import lt.dalrazo.loto.app.tools.DalrazoUrl;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class SetPushConsentRequest {
    public static Completable execute(Boolean consent) {
        return Completable.fromAction(() -> {
            // The form value is "true" or "false", as produced by Boolean.toString.
            Request request = new Request.Builder()
                    .url(DalrazoUrl.getUrl(R.string.push_consent_url))
                    .header("Authorization", "Bearer " + UserDataStore.getInstance().getLoginToken())
                    .post(new FormBody.Builder()
                            .add("consent", consent.toString())
                            .build()
                    )
                    .build();
            Response response = Http.getInstance().getApiHttpClient().newCall(request).execute();
            if(response.isSuccessful()) {
                User user = UserDataStore.getInstance().getUserData();
                user.setPushConsent(consent);
                UserDataStore.getInstance().onUserDataChanged(user);
            }
            response.close();
        });
    }
}
