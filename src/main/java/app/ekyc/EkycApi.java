package app.ekyc;

import http.HttpCallback;

public class EkycApi {
    public static void requestOtp(String sessionId, String email, HttpCallback callback) {
        throw new UnsupportedOperationException();
    }

    public static void checkOtp(String sessionId, String otp, HttpCallback callback) {
        throw new UnsupportedOperationException();
    }
}
