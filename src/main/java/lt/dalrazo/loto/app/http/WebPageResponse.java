/*
 * Value holder returned by Http.loadPage, pairing the final URL reached after redirects with the
 * page body.
 */
package lt.dalrazo.loto.app.http;

import okhttp3.HttpUrl;

public class WebPageResponse {

    private HttpUrl url;
    private String body;

    public WebPageResponse(HttpUrl url, String body) {
        this.url = url;
        this.body = body;
    }

    public HttpUrl getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

}
