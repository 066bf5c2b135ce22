/*
 * Stand-in for the eKYC server (the onboarding back end that EkycApi posts to; replaces it in
 * tests and for trying the app on this machine). It keeps one OTP a session: a random six-digit
 * code for the e-mail last given, "sent" by printing it, valid five minutes and used up by a
 * correct check. Errors answer {"status":"error","code":..,"message":..} with a non-2xx status.
 * Run: main [port] (default 8080); tests start it on a free port and read the OTP with lastOtp.
 */
package app.ekyc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EkycServerStub {
    private static final long OTP_LIFETIME_MS = 5 * 60 * 1000L;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern OTP = Pattern.compile("\\d{6}");

    /** A session's OTP; the code is null once a check has used it. */
    private static final class Otp {
        final String email;
        final long expiresAt;
        String code;

        Otp(String email, String code, long expiresAt) {
            this.email = email;
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    /** An error reply: HTTP status, eKYC code and message. */
    private static final class EkycError extends Exception {
        final int httpStatus;
        final String code;

        EkycError(int httpStatus, String code, String message) {
            super(message);
            this.httpStatus = httpStatus;
            this.code = code;
        }
    }

    private interface Action {
        String run(JSONObject request) throws EkycError;
    }

    private final Map<String, Otp> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    /** Listens on this machine's loopback address; port 0 takes a free one. */
    public EkycServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/otp/request", exchange -> answer(exchange, this::requestOtp));
        server.createContext("/otp/check", exchange -> answer(exchange, this::checkOtp));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        EkycServerStub stub = new EkycServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("eKYC server stub on http://127.0.0.1:" + stub.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The OTP last sent for the session, or null when none is waiting. */
    public synchronized String lastOtp(String sessionId) {
        Otp otp = sessions.get(sessionId);
        return otp == null ? null : otp.code;
    }

    private synchronized String requestOtp(JSONObject request) throws EkycError {
        String sessionId = request.optString("sessionId");
        String email = request.optString("email").trim();
        if (sessionId.isEmpty()) throw new EkycError(404, "108", "Sesi eKYC tidak dijumpai.");
        if (email.isEmpty()) throw new EkycError(400, "109", "Alamat e-mel tidak dijumpai.");
        if (!EMAIL.matcher(email).matches()) throw new EkycError(400, "110", "Format e-mel salah.");

        String code = String.format("%06d", random.nextInt(1000000));
        sessions.put(sessionId, new Otp(email, code, System.currentTimeMillis() + OTP_LIFETIME_MS));
        System.out.println("OTP " + code + " to " + email + " (session " + sessionId + ")");
        return "Kod OTP telah dihantar ke " + email + ".";
    }

    private synchronized String checkOtp(JSONObject request) throws EkycError {
        Otp otp = sessions.get(request.optString("sessionId"));
        String code = request.optString("otp");
        if (otp == null) throw new EkycError(404, "108", "Sesi eKYC tidak dijumpai.");
        if (!OTP.matcher(code).matches()) throw new EkycError(400, "103", "Format kod OTP salah.");
        if (otp.code == null) throw new EkycError(404, "106", "Kod OTP tidak dijumpai.");
        if (System.currentTimeMillis() > otp.expiresAt) throw new EkycError(410, "102", "Kod OTP tamat tempoh.");
        if (!otp.code.equals(code)) throw new EkycError(401, "101", "Kod OTP salah.");

        otp.code = null;
        return "E-mel " + otp.email + " telah disahkan.";
    }

    private void answer(HttpExchange exchange, Action action) throws IOException {
        JSONObject request;
        try {
            request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            request = new JSONObject(); // a body that is not JSON names no session
        }
        int httpStatus = 200;
        Map<String, String> reply = new HashMap<>();
        try {
            reply.put("message", action.run(request));
            reply.put("status", "success");
        } catch (EkycError e) {
            httpStatus = e.httpStatus;
            reply.put("status", "error");
            reply.put("code", e.code);
            reply.put("message", e.getMessage());
        }
        byte[] body = new JSONObject(reply).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(httpStatus, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
