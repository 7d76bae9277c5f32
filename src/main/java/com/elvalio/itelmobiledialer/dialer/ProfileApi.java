package com.elvalio.itelmobiledialer.dialer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The billing server's profile handler: GET requests on its query URL, JSON answers with a
 * statusCode (0 is success) and, for a nonce request, the nonce. Signed requests carry the md5 of
 * nonce, username and password.
 */
public class ProfileApi {

    public static class ApiResponse {
        public int statusCode = -1;
        public String nonce;
    }

    /**
     * The profile that the last getProfileInfo request returned.
     */
    public static class SettingsConstants {
        public static String name = "";
        public static String firstName = "";
        public static String lastName = "";
        public static String countryName = "";
        public static String address = "";
        public static String zipCode = "";
        public static String state = "";
        public static String city = "";
        public static String email = "";
    }

    public static ApiResponse requestNonce(String url, String action, String username)
            throws IOException, JSONException {
        return toResponse(get(url + "action=" + encode(action) + "&user=" + encode(username)));
    }

    public static ApiResponse submitProfile(String url, String action, String username, String nonce,
                                            String signature, String fullName, String countryId, String email,
                                            String state, String address, String extra)
            throws IOException, JSONException {
        return toResponse(get(url + "action=" + encode(action) + "&user=" + encode(username)
                + "&nonce=" + encode(nonce) + "&signature=" + encode(signature) + "&name=" + encode(fullName)
                + "&countryId=" + encode(countryId) + "&email=" + encode(email) + "&state=" + encode(state)
                + "&address=" + encode(address) + "&extra=" + encode(extra)));
    }

    public static ApiResponse sendRequest(String action, String username, String nonce, String signature,
                                          String url) throws IOException, JSONException {
        JSONObject json = get(url + "action=" + encode(action) + "&user=" + encode(username)
                + "&nonce=" + encode(nonce) + "&signature=" + encode(signature));
        ApiResponse response = toResponse(json);
        if (response.statusCode == 0) {
            SettingsConstants.name = json.optString("name");
            SettingsConstants.firstName = json.optString("firstName");
            SettingsConstants.lastName = json.optString("lastName");
            SettingsConstants.countryName = json.optString("countryName");
            SettingsConstants.address = json.optString("address");
            SettingsConstants.zipCode = json.optString("zipCode");
            SettingsConstants.state = json.optString("state");
            SettingsConstants.city = json.optString("city");
            SettingsConstants.email = json.optString("email");
        }
        return response;
    }

    private static ApiResponse toResponse(JSONObject json) {
        ApiResponse response = new ApiResponse();
        response.statusCode = json.optInt("statusCode", -1);
        response.nonce = json.has("nonce") ? json.optString("nonce") : null;
        return response;
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    private static JSONObject get(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            reader.close();
            return new JSONObject(text.toString());
        } finally {
            connection.disconnect();
        }
    }
}
