package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the API of the Branch SDK's link service (api.branch.io, which stubs/hosts points at
 * BillingServer's HTTPS server): answers the calls on the app's path, v1/install, v1/open, v1/url
 * and v1/close, for the branch key of the app's manifest, and refuses any other key. A link is made
 * from the request's link data (channel, feature, tags and data) and kept, so the same data gives
 * the same link.
 */
public class LinkService {

    static final String BRANCH_KEY = "key_live_standin0link0service";
    /** Each link made, to the link data that it was made from. */
    public final Map<String, JSONObject> made = new ConcurrentHashMap<String, JSONObject>();
    private final SecureRandom random = new SecureRandom();

    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!BRANCH_KEY.equals(request.optString("branch_key"))) {
                status = 400;
                answer = error(status, "Invalid or missing branch key");
            } else {
                answer = answer(exchange.getRequestURI().getPath(), request);
                if (answer == null) {
                    status = 404;
                    answer = error(status, "Unknown call");
                }
            }
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, JSONObject request) throws JSONException {
        switch (path) {
            case "/v1/install":
            case "/v1/open":
                String identity = request.optString("identity_id", id());
                return new JSONObject().put("session_id", id()).put("identity_id", identity)
                        .put("device_fingerprint_id", request.optString("device_fingerprint_id", id()))
                        .put("link", "https://links.example/a/" + BRANCH_KEY + "?%24identity_id=" + identity)
                        .put("data", new JSONObject().put("+clicked_branch_link", false)
                                .put("+is_first_session", path.equals("/v1/install")).toString());
            case "/v1/url":
                return new JSONObject().put("url", link(request));
            case "/v1/close":
                return new JSONObject();
            default:
                return null;
        }
    }

    /** The link of the request's link data: the same data gives the same link. */
    private synchronized String link(JSONObject request) throws JSONException {
        JSONObject data = new JSONObject();
        for (String field : new String[] {"channel", "feature", "tags", "data"}) {
            if (request.has(field)) {
                data.put(field, request.get(field));
            }
        }
        String link = "https://links.example/" + BillingServer.md5(canonical(data)).substring(0, 11);
        made.put(link, data);
        return link;
    }

    /** The value as text with every object's keys in order, so that equal data gives equal text. */
    private static String canonical(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<String>();
            for (Iterator<String> names = object.keys(); names.hasNext(); ) {
                keys.add(names.next());
            }
            Collections.sort(keys);
            StringBuilder text = new StringBuilder("{");
            for (String key : keys) {
                text.append(JSONObject.quote(key)).append(':').append(canonical(object.get(key))).append(',');
            }
            return text.append('}').toString();
        }
        if (value instanceof JSONArray) {
            StringBuilder text = new StringBuilder("[");
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                text.append(canonical(((JSONArray) value).get(i))).append(',');
            }
            return text.append(']').toString();
        }
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    private String id() {
        return new BigInteger(62, random).toString();
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }
}
