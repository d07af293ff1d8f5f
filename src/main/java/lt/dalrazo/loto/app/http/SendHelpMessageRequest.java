/*
 * Sends a help message as a multipart form to the help URL. The form always holds the text and the
 * user e-mail, plus an optional JPEG read from a file path. Nothing is sent until the Completable
 * is subscribed, and the response status is not checked.
 */
package lt.dalrazo.loto.app.http;

import android.net.Uri;

import io.reactivex.Completable;

import java.io.File;

import lt.dalrazo.loto.app.R;
import lt.dalrazo.loto.app.tools.DalrazoUrl;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SendHelpMessageRequest {
    public static Completable execute(String userMail, String text, Uri img) {
        return Completable.fromAction(() -> {
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
            bodyBuilder.setType(MultipartBody.FORM);
            bodyBuilder.addFormDataPart("data[AdminHelp][text]", text);
            bodyBuilder.addFormDataPart("data[AdminHelp][user_mail]", userMail);

            if (img != null) {
                // The Uri's path is used as a local file path, and the file is sent under the
                // fixed name image.jpg.
                bodyBuilder.addFormDataPart("data[AdminHelp][img]", "image.jpg", RequestBody.create(MediaType.parse("image/jpeg"), new File(img.getPath())));
            }

            Request request = new Request.Builder()
                    .url(DalrazoUrl.getUrl(R.string.help_send_url))
                    .post(bodyBuilder.build())
                    .build();

            Response response = Http.getInstance().getApiHttpClient().newCall(request).execute();
            response.body().string(); // reading body closes connection automatically
            response.close();
        });
    }
}
