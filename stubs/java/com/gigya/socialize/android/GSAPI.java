// Stand-in for the Gigya sign-in SDK: sends requests as form posts to http://<apiDomain>/<method>
// and keeps the session token of the last sign-in in SharedPreferences.
package com.gigya.socialize.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GSAPI {

    private static final String PREFS_NAME = "gigya";
    private static final String KEY_SESSION_TOKEN = "sessionToken";
    private static final int NETWORK_ERROR = 500026;

    private static GSAPI instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GSAPI");
        thread.setDaemon(true);
        return thread;
    });

    private SharedPreferences preferences;
    private String apiKey;
    private String apiDomain;

    public static GSAPI getInstance() {
        if (instance == null) {
            instance = new GSAPI();
        }
        return instance;
    }

    public void initialize(Context context, String apiKey, String apiDomain) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.apiKey = apiKey;
        this.apiDomain = apiDomain;
    }

    public String getAPIKey() {
        return apiKey;
    }

    public GSSession getSession() {
        String token = preferences == null ? null : preferences.getString(KEY_SESSION_TOKEN, null);
        return token == null ? null : new GSSession(token);
    }

    /**
     * The useHttps argument is ignored, so every request goes over plain http, while the Gigya SDK
     * sends it over HTTPS when the flag is true.
     */
    public void sendRequest(String method, GSObject params, boolean useHttps, GSResponseListener listener, Object context) {
        send(method, params, method, listener, context);
    }

    /**
     * The activity is ignored and no sign-in screen is shown; the params are posted straight to
     * socialize.login, whereas the Gigya SDK opens the provider's login page in the activity.
     */
    public void login(Activity activity, GSObject params, GSResponseListener listener, Object context) {
        send("socialize.login", params, "login", listener, context);
    }

    public void logout() {
        if (getSession() == null) {
            return;
        }
        send("accounts.logout", new GSObject(), "logout", null, null);
        preferences.edit().remove(KEY_SESSION_TOKEN).apply();
    }

    /** The body is built on the calling thread, so it carries the session token held at call time. */
    private void send(final String method, GSObject params, final String answerMethod,
                      final GSResponseListener listener, final Object context) {
        final String url = "http://" + apiDomain + "/" + method;
        final String body = formBody(params);
        executor.execute(() -> {
            final GSResponse response = post(url, body);
            if (response.isSuccess() && ("accounts.login".equals(method) || "socialize.login".equals(method))) {
                String token = response.getString(KEY_SESSION_TOKEN, null);
                if (token != null) {
                    preferences.edit().putString(KEY_SESSION_TOKEN, token).commit();
                }
            }
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onGSResponse(answerMethod, response, context));
            }
        });
    }

    private String formBody(GSObject params) {
        StringBuilder body = new StringBuilder();
        appendField(body, "apiKey", apiKey);
        GSSession session = getSession();
        if (session != null) {
            appendField(body, KEY_SESSION_TOKEN, session.getToken());
        }
        if (params != null) {
            for (String key : params.getKeys()) {
                appendField(body, key, params.getString(key, null));
            }
        }
        return body.toString();
    }

    private static void appendField(StringBuilder body, String key, String value) {
        if (value == null) {
            return;
        }
        if (body.length() > 0) {
            body.append('&');
        }
        try {
            body.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static GSResponse post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            return new GSResponse(new JSONObject(readText(in)));
        } catch (IOException | JSONException e) {
            Map<String, Object> error = new HashMap<>();
            error.put("errorCode", NETWORK_ERROR);
            error.put("errorMessage", "Network error: " + e.getMessage());
            return new GSResponse(new JSONObject(error));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readText(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        }
    }
}
