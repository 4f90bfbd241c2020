package id.ixroto.pos;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends every call of MainActivity to the shop's /api/v1 JSON API. OkHttp is used because the
 * JVM's HttpURLConnection refuses PATCH, which the branch switch sends.
 */
public final class ApiClient {
    /** The server's own refusal: status is what task reads to tell an expired token (401) apart. */
    public static final class Failure extends Exception {
        public final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final OkHttpClient http = new OkHttpClient();
    private final SecureStore secure;
    /** The fixed base that openUrl also checks; the pos.api setting points a run at another server. */
    private final String base = System.getProperty("pos.api", "https://kasir.example");

    public ApiClient(SecureStore secure) { this.secure = secure; }

    public JSONObject request(String method, String path, JSONObject body, String idempotencyKey) throws IOException, JSONException, Failure {
        Request.Builder request = new Request.Builder().url(base + path).header("Accept", "application/json")
                .method(method, body == null ? (method.equals("GET") || method.equals("DELETE") ? null : RequestBody.create("{}", JSON)) : RequestBody.create(body.toString(), JSON));
        String token = secure.get("token");
        if (token != null) request.header("Authorization", "Bearer " + token);
        if (idempotencyKey != null) request.header("Idempotency-Key", idempotencyKey);
        try (Response response = http.newCall(request.build()).execute()) {
            String text = response.body().string();
            if (response.isSuccessful()) return text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String message = null;
            try { message = new JSONObject(text).optString("message", null); } catch (JSONException ignored) {}
            throw new Failure(response.code(), message != null ? message : "Server menolak permintaan (HTTP " + response.code() + ").");
        }
    }
}
