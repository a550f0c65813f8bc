package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Accounts, Gigya sessions, long-lived tokens, stream tokens and login cookies. Callers hold
 * BackendServer.LOCK.
 */
final class Auth {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String COOKIE_NAME = "vinson_session";

    /** Long-lived token -> UID, or "" for an anonymous viewer. */
    private static final Map<String, String> viewers = new HashMap<>();
    private static final Map<String, Long> viewerExpiry = new HashMap<>();
    /** Stream token -> stream key. */
    private static final Map<String, String> streamTokens = new HashMap<>();
    /** Gigya session token -> UID. */
    private static final Map<String, String> sessions = new HashMap<>();
    /** Login cookie value -> UID. */
    private static final Map<String, String> cookies = new HashMap<>();

    private Auth() {
    }

    private static String newToken() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JsonObject accounts() {
        return BackendServer.get("accounts").getAsJsonObject();
    }

    private static JsonObject account(String field, String value) {
        if (value == null) {
            return null;
        }
        for (JsonElement element : accounts().getAsJsonArray("accounts")) {
            JsonElement own = element.getAsJsonObject().get(field);
            if (own != null && !own.isJsonNull() && own.getAsString().equalsIgnoreCase(value.trim())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    static String sign(String uid, String timestamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(accounts().get("signatureSecret").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal((uid + timestamp).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account of a base64url "UID.signatureTimestamp.UIDSignature" token with a valid signature. */
    private static JsonObject accountOf(String authToken) {
        if (authToken == null) {
            return null;
        }
        String text = authToken.replace('-', '+').replace('_', '/');
        while (text.length() % 4 != 0) {
            text += "=";
        }
        try {
            String[] parts = new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8).split("\\.", 3);
            if (parts.length == 3 && sign(parts[0], parts[1]).equals(parts[2])) {
                return account("UID", parts[0]);
            }
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    /** 0 anonymous, 1 registered, 2 premium (the subscription window contains now). */
    private static int tier(JsonObject account) {
        if (account == null) {
            return 0;
        }
        JsonObject settings = BackendServer.settings();
        JsonObject data = account.getAsJsonObject("data");
        String startKey = settings.get("GigyaStartTimestampKey").getAsString();
        String endKey = settings.get("GigyaEndTimestampKey").getAsString();
        long now = BackendServer.now();
        if (data != null && data.has(startKey) && data.has(endKey)
                && data.get(startKey).getAsLong() < now && data.get(endKey).getAsLong() > now) {
            return 2;
        }
        return 1;
    }

    private static boolean allowed(JsonObject availability, int tier) {
        boolean anonymous = availability.get("anonymous").getAsBoolean();
        boolean free = availability.get("free").getAsBoolean();
        boolean premium = availability.get("premium").getAsBoolean();
        return tier == 0 ? anonymous : tier == 1 ? anonymous || free : anonymous || free || premium;
    }

    private static JsonObject failure(JsonObject result, String message) {
        result.addProperty("success", false);
        result.addProperty("message", message);
        return result;
    }

    static JsonObject token(String streamKey, String longLivedToken) {
        JsonObject result = new JsonObject();
        JsonObject availability = BackendServer.availabilityOf(streamKey);
        Integer tier = null;
        if (longLivedToken == null || longLivedToken.isEmpty()) {
            tier = 0;
        } else if (viewers.containsKey(longLivedToken) && viewerExpiry.get(longLivedToken) > BackendServer.now()) {
            String uid = viewers.get(longLivedToken);
            JsonObject account = account("UID", uid);
            tier = uid.isEmpty() ? Integer.valueOf(0) : account == null ? null : tier(account);
        }
        if (availability == null) {
            return failure(result, "This stream is not available.");
        }
        if (tier == null) {
            return failure(result, "Your session has expired. Please log in again.");
        }
        if (!allowed(availability, tier)) {
            return failure(result, allowed(availability, 1)
                    ? "Please log in to watch this."
                    : "This is only available with a premium subscription.");
        }
        String token = newToken();
        streamTokens.put(token, streamKey);
        boolean clip = BackendServer.findVideo(streamKey) != null;
        result.addProperty("success", true);
        result.addProperty("token", token);
        result.addProperty("url", clip
                ? "http://{host}/vod/" + streamKey + ".mp4?token=" + token
                : "http://{host}/live/" + streamKey + ".m3u8?token=" + token);
        return result;
    }

    static JsonObject validate(String streamKey, String token) {
        JsonObject result = new JsonObject();
        if (token == null || streamKey == null || !streamKey.equals(streamTokens.get(token))) {
            return failure(result, "Your viewing token is no longer valid.");
        }
        result.addProperty("success", true);
        return result;
    }

    static JsonObject longLivedToken(String authToken) {
        JsonObject result = new JsonObject();
        String uid = "";
        boolean showAds = true;
        if (authToken != null && !authToken.trim().isEmpty()) {
            JsonObject account = accountOf(authToken);
            if (account == null) {
                return failure(result, "Your login could not be verified. Please log in again.");
            }
            uid = account.get("UID").getAsString();
            showAds = tier(account) < 2;
        }
        String token = newToken();
        long now = BackendServer.now();
        viewers.put(token, uid);
        // the token stays valid for 30 days; "expires" tells the app when to renew it
        viewerExpiry.put(token, now + 30 * 86400);
        result.addProperty("success", true);
        result.addProperty("authToken", token);
        result.addProperty("time", now);
        result.addProperty("expires", now + 3600);
        result.addProperty("showAdsForVOD", showAds);
        return result;
    }

    static JsonObject loginCookie(String authToken, String host) {
        JsonObject account = accountOf(authToken);
        String value = "";
        if (account != null) {
            value = newToken();
            cookies.put(value, account.get("UID").getAsString());
        }
        JsonObject result = new JsonObject();
        result.addProperty("cookieName", COOKIE_NAME);
        result.addProperty("cookieValue", value);
        result.addProperty("cookieDomain", host.replaceFirst(":\\d+$", ""));
        result.addProperty("cookiePath", "/");
        return result;
    }

    static String page(String name, String cookieHeader) {
        String title = name.isEmpty() ? "Vinson" : Character.toUpperCase(name.charAt(0)) + name.substring(1).replace('-', ' ');
        String greeting = "You are not logged in.";
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                String[] pair = part.trim().split("=", 2);
                JsonObject account = pair.length == 2 && pair[0].equals(COOKIE_NAME) ? account("UID", cookies.get(pair[1])) : null;
                if (account != null) {
                    greeting = "Logged in as " + account.getAsJsonObject("profile").get("firstName").getAsString() + ".";
                }
            }
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n"
                + "<body><h1>" + title + "</h1><p>" + greeting + "</p></body></html>\n";
    }

    // ------------------------------------------------------------------ Gigya

    private static JsonObject error(int code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("errorCode", code);
        result.addProperty("errorMessage", message);
        return result;
    }

    private static JsonObject identity(JsonObject account) {
        String uid = account.get("UID").getAsString();
        String timestamp = String.valueOf(BackendServer.now());
        JsonObject result = new JsonObject();
        result.addProperty("errorCode", 0);
        result.addProperty("UID", uid);
        result.addProperty("UIDSignature", sign(uid, timestamp));
        result.addProperty("signatureTimestamp", timestamp);
        return result;
    }

    private static String openSession(JsonObject account) {
        String token = newToken();
        sessions.put(token, account.get("UID").getAsString());
        return token;
    }

    /**
     * Unlike the Gigya REST API, which rejects calls without a valid apiKey parameter, this stub
     * reads no apiKey and dispatches on the method name alone.
     */
    static JsonObject gigya(String method, Map<String, String> params) {
        JsonObject session = account("UID", sessions.get(params.get("sessionToken")));
        switch (method) {
            case "accounts.login": {
                JsonObject account = account("loginID", params.get("loginID"));
                if (account == null || !account.get("password").getAsString().equals(params.get("password"))) {
                    return error(403042, "Invalid LoginID");
                }
                JsonObject result = identity(account);
                result.add("profile", account.getAsJsonObject("profile").deepCopy());
                result.addProperty("socialProviders", account.get("socialProviders").getAsString());
                result.addProperty("sessionToken", openSession(account));
                return result;
            }
            // Unlike a real Gigya social login, which sends the user through the provider's own
            // sign-in, this stub logs in at once as the first account whose provider field matches
            // (case-insensitive) and asks for no credentials.
            case "socialize.login": {
                JsonObject account = account("provider", params.get("provider"));
                if (account == null) {
                    return error(200001, "Operation canceled");
                }
                JsonObject result = identity(account);
                result.addProperty("firstName", account.getAsJsonObject("profile").get("firstName").getAsString());
                result.addProperty("providers", params.get("provider"));
                result.addProperty("sessionToken", openSession(account));
                return result;
            }
            case "accounts.getAccountInfo": {
                if (session == null) {
                    return error(403005, "Unauthorized user");
                }
                JsonObject result = identity(session);
                result.add("profile", session.getAsJsonObject("profile").deepCopy());
                result.addProperty("socialProviders", session.get("socialProviders").getAsString());
                result.add("data", session.getAsJsonObject("data").deepCopy());
                return result;
            }
            case "accounts.setAccountInfo": {
                if (session == null) {
                    return error(403005, "Unauthorized user");
                }
                if (params.get("data") != null) {
                    JsonObject data = session.getAsJsonObject("data");
                    for (Map.Entry<String, JsonElement> e : new JsonParser().parse(params.get("data")).getAsJsonObject().entrySet()) {
                        data.add(e.getKey(), e.getValue());
                    }
                }
                JsonObject result = new JsonObject();
                result.addProperty("errorCode", 0);
                return result;
            }
            case "accounts.logout": {
                sessions.remove(params.get("sessionToken"));
                JsonObject result = new JsonObject();
                result.addProperty("errorCode", 0);
                return result;
            }
            default:
                return error(400096, "Unsupported method: " + method);
        }
    }
}
