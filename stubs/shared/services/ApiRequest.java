/*
 * Replacement for the app's HTTP client library (not available here): one real HTTP request whose
 * answer is a JSON object. The system property "fenrebex.backend" (for example
 * http://127.0.0.1:8089) takes the place of the app's fixed host.
 */
package shared.services;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ApiRequest {

    private static final String HOST = "https://api.messaging-backend.example";

    private final String url;

    private JSONObject response;

    public ApiRequest(String url) {
        this.url = url;
    }

    public void execute(HttpMethod method, Context context) throws IOException, JSONException {
        String backend = System.getProperty("fenrebex.backend");
        String target = backend != null && url.startsWith(HOST) ? backend + url.substring(HOST.length()) : url;
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setRequestMethod(method.name());
        try (InputStream in = connection.getInputStream()) {
            response = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    public JSONObject getResponse() {
        return response;
    }
}
