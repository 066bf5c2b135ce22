package app.ekyc;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * The eKYC server's e-mail check: JSON POSTs whose replies reach the callback off the main
 * thread. An error reply carries "code", "message" and "status".
 */
public class EkycApi {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * Sends a new six-digit OTP to the e-mail for the session; a new request replaces the
     * previous OTP.
     */
    public static void requestOtp(String sessionId, String email, Callback callback) {
        Map<String, String> fields = new HashMap<>();
        fields.put("sessionId", sessionId);
        fields.put("email", email);
        post("/otp/request", fields, callback);
    }

    /**
     * Checks the OTP the session was sent; a correct one verifies the e-mail and is used up.
     */
    public static void checkOtp(String sessionId, String otp, Callback callback) {
        Map<String, String> fields = new HashMap<>();
        fields.put("sessionId", sessionId);
        fields.put("otp", otp);
        post("/otp/check", fields, callback);
    }

    /**
     * The server's address is the system property "ekyc.server", by default this machine.
     */
    private static void post(String path, Map<String, String> fields, Callback callback) {
        String server = System.getProperty("ekyc.server", "http://127.0.0.1:8080");
        RequestBody body = RequestBody.create(JSON, new JSONObject(fields).toString());
        Request request = new Request.Builder().url(server + path).post(body).build();
        CLIENT.newCall(request).enqueue(callback);
    }
}
