package standin;

import com.elvalio.itelmobiledialer.recharge.authorizeRestApi.CountryList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the billing web API and the authorize.net API: HTTPS on 127.0.0.1:443 with the
 * self-signed certificate of stubs/standin.p12. The hosts that the app names reach it through the
 * hosts file stubs/hosts. Logins and signatures (md5 of nonce + user + password) are checked
 * against stubs/users.txt. As a JUnit rule it stops when the test ends.
 */
public class BillingServer extends ExternalResource {

    private HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    /** Each nonce handed out, to the user it was handed to. */
    private final Map<String, String> nonces = new ConcurrentHashMap<String, String>();
    /** Profiles of the profile handler, per user. */
    public final Map<String, JSONObject> profiles = new ConcurrentHashMap<String, JSONObject>();
    /** authorize.net customer profiles, per merchant customer id. */
    public final Map<String, JSONObject> customerProfiles = new ConcurrentHashMap<String, JSONObject>();
    private int nextProfileId = 9100;
    /** What the referral API was asked: nonces, links, invites and sign-ups, in order. */
    public final List<String> referrals = new CopyOnWriteArrayList<String>();
    /** The link service of the Branch SDK, on the same server. */
    public final LinkService links = new LinkService();

    public BillingServer start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/standin.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        route("/profilePictureHandler.do", exchange -> profile(query(exchange)));
        route("/api/referralAPI.jsp", exchange -> referral(query(exchange)));
        route("/api/rechargeHistoryAPI.jsp", exchange -> history(query(exchange)));
        route("/api/checkRate.jsp", exchange -> rates(query(exchange).get("country")));
        route("/xml/v1/request.api", exchange -> authorizeNet(
                new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        server.createContext("/v1/", links::handle);
        server.start();
        return this;
    }

    /** What a path answers. */
    interface Route {
        Object answer(HttpExchange exchange) throws Exception;
    }

    void route(String path, Route route) {
        server.createContext(path, exchange -> {
            try {
                answer(exchange, route.answer(exchange));
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
    }

    public void close() {
        server.stop(0);
    }

    @Override
    protected void before() throws Throwable {
        start();
    }

    @Override
    protected void after() {
        close();
    }

    private static void answer(HttpExchange exchange, Object body) throws IOException {
        byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The parameters of the URL's query and of a form body, as a servlet reads them. */
    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery() + "&"
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** A new nonce for the user, which a signed request must carry. */
    String nonce(String user) {
        String nonce = new BigInteger(64, random).toString(16);
        nonces.put(nonce, user);
        return nonce;
    }

    /** Whether signature is md5(nonce + user + password) for a nonce handed to the user. */
    boolean signed(String user, String nonce, String signature) {
        String password = Users.password(user);
        return password != null && nonce != null && user.equals(nonces.get(nonce))
                && md5(nonce + user + password).equals(signature);
    }

    static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject profile(Map<String, String> params) throws JSONException {
        String user = params.get("user");
        JSONObject reply = new JSONObject();
        if ("getNonce".equals(params.get("action"))) {
            return Users.password(user) == null ? reply.put("statusCode", 1)
                    : reply.put("statusCode", 0).put("nonce", nonce(user));
        }
        if (!signed(user, params.get("nonce"), params.get("signature"))) {
            return reply.put("statusCode", 2);
        }
        if ("getProfileInfo".equals(params.get("action"))) {
            JSONObject profile = profiles.get(user);
            if (profile == null) {
                return reply.put("statusCode", 3);
            }
            reply.put("statusCode", 0);
            for (Iterator<String> keys = profile.keys(); keys.hasNext(); ) {
                String key = keys.next();
                reply.put(key, profile.get(key));
            }
            return reply;
        }
        String[] name = (params.get("name") + ";").split(";", -1);
        String[] address = (params.get("address") + ";;;").split(";", -1);
        String countryName = "";
        List<String> codes = CountryList.getCountryCodes();
        if (codes.indexOf(params.get("countryId")) >= 0) {
            countryName = CountryList.getCountryNames()
                    .get(codes.indexOf(params.get("countryId")));
        }
        profiles.put(user, new JSONObject().put("name", params.get("name")).put("firstName", name[0])
                .put("lastName", name[1]).put("countryName", countryName).put("address", address[0])
                .put("zipCode", address[1]).put("state", params.get("state")).put("city", address[3])
                .put("email", params.get("email")));
        return reply.put("statusCode", 0);
    }

    /** The user's referral id on a channel (mediaID). */
    public static String referralId(String user, String mediaId) {
        return md5(user + ":" + mediaId).substring(0, 12);
    }

    /**
     * Without a nonce, or with one never handed to the user: a new nonce as nonce="<nonce>";. With
     * a nonce handed to the user but a wrong signature: false;<reason>. GetReferURL answers
     * true;<text>;<link> with the referral id as the link's last segment; ConfirmInvite and
     * RecordSignUp are recorded and answer true;<text>.
     */
    private String referral(Map<String, String> params) {
        String user = params.get("user");
        if (!signed(user, params.get("nonce"), params.get("password"))) {
            if (user != null && user.equals(nonces.get(String.valueOf(params.get("nonce"))))) {
                referrals.add("refused " + user);
                return "false;Invalid user name or password";
            }
            referrals.add("nonce " + user);
            return "nonce=\"" + nonce(user) + "\";";
        }
        String action = params.get("actionType");
        if ("GetReferURL".equals(action)) {
            referrals.add("GetReferURL " + user + " " + params.get("mediaID"));
            return "true;Share your link;https://billing.provider.example/refer/"
                    + referralId(user, params.get("mediaID")) + ".html";
        }
        referrals.add(action + " " + user + " " + params.get("contact") + " " + params.get("referrer"));
        return "true;" + action + " recorded";
    }

    /**
     * With the plain password (form body), [{"nonce":..}]; signed, [{"statusCode":0}, then each recharge from
     * fromTime to toTime as {"time","description","amount","gatewayType"}]; else statusCode 1.
     */
    private JSONArray history(Map<String, String> params) throws JSONException {
        String user = params.get("user");
        String password = Users.password(user);
        if (password != null && password.equals(params.get("password"))) {
            return new JSONArray().put(new JSONObject().put("nonce", nonce(user)));
        }
        if (!signed(user, params.get("nonce"), params.get("password"))) {
            return new JSONArray().put(new JSONObject().put("statusCode", 1));
        }
        JSONArray answer = new JSONArray().put(new JSONObject().put("statusCode", 0));
        for (Recharges.Recharge recharge : Recharges.of(user, Long.parseLong(params.get("fromTime")),
                Long.parseLong(params.get("toTime")))) {
            answer.put(new JSONObject().put("time", recharge.time).put("description", recharge.description)
                    .put("amount", recharge.amount).put("gatewayType", recharge.gatewayType));
        }
        return answer;
    }

    /** The country's rates from stubs/rates.txt, as code,name,rate records each ended by </br>. */
    private static String rates(String country) throws IOException {
        StringBuilder answer = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("stubs/rates.txt"))) {
            if (line.startsWith(country + "|")) {
                answer.append(line.substring(country.length() + 1)).append("</br>");
            }
        }
        return answer.toString();
    }

    /**
     * Each message has only text, while authorize.net also gives a code with every message.
     */
    private static JSONObject messages(String resultCode, String text) throws JSONException {
        return new JSONObject().put("messages", new JSONObject().put("resultCode", resultCode)
                .put("message", new JSONArray().put(new JSONObject().put("text", text))));
    }

    /** Adds a saved card to the customer's profile, creating the profile when missing; returns its id. */
    public synchronized String addCard(String customer, String cardNumber) throws JSONException {
        if (!customerProfiles.containsKey(customer)) {
            customerProfiles.put(customer, new JSONObject().put("customerProfileId", String.valueOf(nextProfileId++))
                    .put("merchantCustomerId", customer).put("paymentProfiles", new JSONArray()));
        }
        String id = String.valueOf(nextProfileId++);
        String type = cardNumber.startsWith("4") ? "Visa" : cardNumber.startsWith("5") ? "MasterCard" : "Other";
        customerProfiles.get(customer).getJSONArray("paymentProfiles").put(new JSONObject()
                .put("customerPaymentProfileId", id).put("payment", new JSONObject().put("creditCard",
                        new JSONObject().put("cardNumber", "XXXX" + cardNumber.substring(cardNumber.length() - 4))
                                .put("cardType", type))));
        return id;
    }

    /**
     * merchantAuthentication is never read here, unlike authorize.net, which refuses a request
     * without valid credentials.
     */
    private synchronized JSONObject authorizeNet(JSONObject request) throws JSONException {
        if (request.has("createCustomerProfileRequest")) {
            JSONObject profile = request.getJSONObject("createCustomerProfileRequest").getJSONObject("profile");
            String customer = profile.getString("merchantCustomerId");
            if (customerProfiles.containsKey(customer)) {
                return messages("Error", "A duplicate record with ID "
                        + customerProfiles.get(customer).getString("customerProfileId") + " already exists.");
            }
            String id = String.valueOf(nextProfileId++);
            customerProfiles.put(customer, new JSONObject().put("customerProfileId", id)
                    .put("merchantCustomerId", customer).put("email", profile.optString("email"))
                    .put("paymentProfiles", new JSONArray()));
            return messages("Ok", "Successful.").put("customerProfileId", id);
        }
        if (request.has("getCustomerProfileRequest")) {
            // Looked up by merchantCustomerId only; a request naming customerProfileId throws and
            // gets a 500, while authorize.net accepts either.
            JSONObject profile = customerProfiles.get(
                    request.getJSONObject("getCustomerProfileRequest").getString("merchantCustomerId"));
            return profile == null ? messages("Error", "The record cannot be found.")
                    : messages("Ok", "Successful.").put("profile", profile);
        }
        if (request.has("createCustomerPaymentProfileRequest")) {
            JSONObject create = request.getJSONObject("createCustomerPaymentProfileRequest");
            String profileId = create.getString("customerProfileId");
            for (JSONObject profile : customerProfiles.values()) {
                if (profile.getString("customerProfileId").equals(profileId)) {
                    String cardNumber = create.getJSONObject("paymentProfile").getJSONObject("payment")
                            .getJSONObject("creditCard").getString("cardNumber");
                    return messages("Ok", "Successful.").put("customerProfileId", profileId)
                            .put("customerPaymentProfileId", addCard(profile.getString("merchantCustomerId"), cardNumber));
                }
            }
            return messages("Error", "The record cannot be found.");
        }
        return messages("Error", "Unknown request.");
    }
}
