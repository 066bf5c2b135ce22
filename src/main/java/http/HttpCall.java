package http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * One HTTP exchange, carried out by OkHttp on its own threads.
 */
public class HttpCall {
    private final Call call;

    public HttpCall(Call call) {
        this.call = call;
    }

    /**
     * Starts the exchange in the background; the callback runs on OkHttp's thread, not the main
     * one, and the response is closed once it returns.
     */
    public void enqueue(HttpCallback callback) {
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response closed = response) {
                    callback.onResponse(HttpCall.this, new HttpResponse(closed));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(HttpCall.this, e);
            }
        });
    }
}
