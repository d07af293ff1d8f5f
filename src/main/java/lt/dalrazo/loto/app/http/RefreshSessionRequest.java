/*
 * Posts the given token as a login form field to the login URL through the API client. Any user
 * headers that come back are handled by UserDataInterceptor. The status code is not checked, so
 * only transport failures make the Completable fail.
 */
package lt.dalrazo.loto.app.http;

import io.reactivex.Completable;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.tools.DalrazoUrl;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class RefreshSessionRequest {
    public static Completable create(String token) {
        return Completable.fromAction(() -> {
            Request request = new Request.Builder()
                .url(DalrazoUrl.getUrl(R.string.login_url))
                .post(new FormBody.Builder()
                    .add("data[token]", token)
                    .build()
                )
                .build();

            Response response = Http.getInstance().getApiHttpClient().newCall(request).execute();
            response.body().string(); // reading body closes connection automatically
            response.close();
        });
    }
}
