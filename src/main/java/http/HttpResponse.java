package http;

public class HttpResponse {
    public boolean isSuccessful() {
        throw new UnsupportedOperationException();
    }

    public okhttp3.ResponseBody body() {
        throw new UnsupportedOperationException();
    }
}
