package http;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The reply of an {@link HttpCall}: OkHttp's response, of which the callers read the outcome and
 * the body.
 */
public class HttpResponse {
    private final Response response;

    HttpResponse(Response response) {
        this.response = response;
    }

    /** True for an HTTP status from 200 to 299. */
    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    public ResponseBody body() {
        return response.body();
    }
}
