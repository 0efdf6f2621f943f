// Stand-in for the account server: real HTTP on 127.0.0.1, data from stubs/server/accounts.json.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account server for host tests. Requests are matched against a route table keyed by
 * "METHOD /path"; the account comes from the login body or the bearer token. State is in memory
 * and each instance starts from accounts.json.
 */
public class AccountServer {
    /** Fields of the POST /installation/resources answer, each made by {@link #installValue}. */
    public static final List<String> INSTALL_FIELDS = List.of(
            "keyUpdate", "setTime", "testToken", "desfireConfiguration", "resourceConfig", "bleConfig");

    private record Call(JSONObject account, JSONObject body, String bearer) {}
    private record Reply(int status, Object body) {}
    private interface Route { Object handle(Call call) throws Exception; }

    /** Thrown by a route to answer with an error status instead of 200. */
    private static final class Fail extends RuntimeException {
        final Reply reply;
        Fail(int status, String exception, String message) {
            super(message);
            reply = new Reply(status, error(exception, message));
        }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JSONArray accounts;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, JSONObject> accessTokens = new HashMap<>();
    private final Map<String, JSONObject> refreshTokens = new HashMap<>();
    private final Map<String, String> accessOfRefresh = new HashMap<>();
    private final Map<String, JSONObject> registered = new HashMap<>();
    private final Map<String, List<JSONObject>> posted = new HashMap<>();
    private final Map<String, Integer> refused = new HashMap<>();

    private AccountServer(JSONArray accounts) throws IOException {
        this.accounts = accounts;
        routes.put("POST /auth/login", c -> {
            JSONObject a = account("email", c.body().optString("username"));
            if (a == null || !a.optString("password").equals(c.body().optString("password"))) {
                throw new Fail(401, "BadCredentials", "Bad credentials");
            }
            return issueTokens(a);
        });
        routes.put("POST /auth/oauth2", c -> {
            JSONObject a = account("oauth2Token", c.body().optString("authToken"));
            if (a == null) {
                throw new Fail(401, "BadCredentials", "Bad credentials");
            }
            return issueTokens(a);
        });
        routes.put("POST /auth/refresh", c -> {
            String refreshToken = c.body().optString("refreshToken");
            JSONObject a = refreshTokens.remove(refreshToken);
            if (a == null) {
                throw new Fail(401, "Unauthorized", "Invalid refresh token");
            }
            accessTokens.remove(accessOfRefresh.remove(refreshToken));
            return issueTokens(a);
        });
        routes.put("POST /auth/logout", c -> {
            accessTokens.remove(c.bearer());
            accessOfRefresh.entrySet().removeIf(e -> {
                boolean match = e.getValue().equals(c.bearer());
                if (match) {
                    refreshTokens.remove(e.getKey());
                }
                return match;
            });
            return new JSONObject();
        });
        String[][] reads = {{"/user/profile", "profile"}, {"/resources", "resources"},
                {"/reservations", "reservations"}, {"/installation/requests", "installationRequests"},
                {"/resource-updates", "resourceUpdates"}, {"/admin/info", "adminInfo"}};
        for (String[] read : reads) {
            boolean isObject = read[1].equals("profile") || read[1].equals("adminInfo");
            routes.put("GET " + read[0], c -> {
                Object value = c.account().opt(read[1]);
                return value != null ? value : isObject ? new JSONObject() : new JSONArray();
            });
        }
        routes.put("PUT /user/profile", c -> {
            c.account().put("profile", c.body());
            return c.body();
        });
        routes.put("POST /installation/resources", c -> {
            String serialNumber = c.body().optString("serialnumber");
            if (registered.containsKey(serialNumber)) {
                throw new Fail(400, "ResourceAlreadyExists",
                        "Serial number " + serialNumber + " is already used by other resource");
            }
            registered.put(serialNumber, c.body());
            JSONObject answer = new JSONObject();
            for (String field : INSTALL_FIELDS) {
                answer.put(field, installValue(field, serialNumber));
            }
            return answer;
        });
        for (String path : List.of("/reservations/update", "/reservations/release",
                "/maintenance/pin-entry", "/maintenance/pin-delivered", "/maintenance/pin-delivery-failed",
                "/maintenance/black-list-delivered", "/installation/result", "/resource-updates/result",
                "/diagnostics/error-report")) {
            routes.put("POST " + path, c -> new JSONObject());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(pool);
        http.start();
    }

    /** Binds 127.0.0.1 on a free port, with the accounts of stubs/server/accounts.json. */
    public static AccountServer start() throws IOException {
        try {
            String text = Files.readString(Path.of("stubs/server/accounts.json"));
            return new AccountServer(new JSONObject(text).getJSONArray("accounts"));
        } catch (JSONException e) {
            throw new IOException("stubs/server/accounts.json is not valid", e);
        }
    }

    /** Base URL the SDK appends endpoint paths to, "http://127.0.0.1:<port>". */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Makes every current access token invalid; refresh tokens stay valid. */
    public synchronized void expireTokens() {
        accessTokens.clear();
        accessOfRefresh.replaceAll((refresh, access) -> "");
    }

    /** Bodies of the POST and PUT requests that reached the route of this path, oldest first. */
    public synchronized List<JSONObject> posted(String path) {
        return new ArrayList<>(posted.getOrDefault(path, List.of()));
    }

    /** Later requests to this path answer this status, until refuse(path, 0). */
    public synchronized void refuse(String path, int status) {
        if (status == 0) {
            refused.remove(path);
        } else {
            refused.put(path, status);
        }
    }

    /**
     * Value of an installation answer field for a serial number: Base64 of the first 16 bytes of
     * SHA-256 over "field:serialnumber" in UTF-8.
     */
    public static String installValue(String field, String serialNumber) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((field + ":" + serialNumber).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(Arrays.copyOf(hash, 16));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            Reply reply;
            synchronized (this) {
                reply = dispatch(ex.getRequestMethod(), ex.getRequestURI().getPath(), text, bearer);
            }
            byte[] bytes = reply.body().toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply.status(), bytes.length);
            ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
        }
    }

    private Reply dispatch(String method, String path, String text, String bearer) {
        Integer refusal = refused.get(path);
        if (refusal != null) {
            return new Reply(refusal, error("Refused", "Refused by test"));
        }
        Route route = routes.get(method + " " + path);
        if (route == null) {
            return new Reply(404, error("NotFound", "No route for " + method + " " + path));
        }
        JSONObject account = bearer == null ? null : accessTokens.get(bearer);
        if (account == null && !path.startsWith("/auth/")) {
            return new Reply(401, error("Unauthorized", "Full authentication is required to access this resource"));
        }
        try {
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            if (!method.equals("GET")) {
                posted.computeIfAbsent(path, p -> new ArrayList<>()).add(body);
            }
            return new Reply(200, route.handle(new Call(account, body, bearer)));
        } catch (Fail fail) {
            return fail.reply;
        } catch (Exception e) {
            return new Reply(400, error("BadRequest", String.valueOf(e.getMessage())));
        }
    }

    private JSONObject account(String key, String value) {
        for (int i = 0; i < accounts.length() && !value.isEmpty(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (value.equals(account.optString(key))) {
                return account;
            }
        }
        return null;
    }

    private JSONObject issueTokens(JSONObject account) {
        String token = randomToken();
        String refreshToken = randomToken();
        accessTokens.put(token, account);
        refreshTokens.put(refreshToken, account);
        accessOfRefresh.put(refreshToken, token);
        return new JSONObject(Map.of("token", token, "refreshToken", refreshToken, "expiresIn", 3600));
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JSONObject error(String exception, String message) {
        return new JSONObject(Map.of("exception", exception, "message", message));
    }
}
