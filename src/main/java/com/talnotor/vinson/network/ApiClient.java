/*
 * Builds GET requests and queues them on Volley queues, parsing each JSON body with Gson into the
 * type given by each method. The config request goes to its own queue and to an address from a
 * string resource. Every other call goes to the shared request queue, and all but downloadFile
 * build on the account, auth or content base that setUrls sets, so setUrls must run before those
 * calls or their base is still null. Requests sent through send have caching turned off. Results
 * and errors reach callers only through the listeners passed in; downloadFile alone keeps the raw
 * bytes and reports through a single listener.
 */
package com.talnotor.vinson.network;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.app.common.network.GsonRequest;
import com.app.common.network.Request;
import com.app.common.network.TimeStats;
import com.google.gson.reflect.TypeToken;
import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.pojo.ApiResponse;
import com.talnotor.vinson.pojo.ChannelList;
import com.talnotor.vinson.pojo.Config;
import com.talnotor.vinson.pojo.ConfigValues;
import com.talnotor.vinson.pojo.LanguageValueList;
import com.talnotor.vinson.pojo.Video;
import com.talnotor.vinson.pojo.VideoCategory;
import com.talnotor.vinson.pojo.utopia.GetCookie;
import com.talnotor.vinson.pojo.utopia.GetToken;
import com.talnotor.vinson.pojo.utopia.LongLivedAuthToken;
import com.talnotor.vinson.pojo.utopia.MenuItems;
import com.talnotor.vinson.pojo.utopia.UtopiaChannels;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import nl.sbs.sbs6.utopia.R;

/**
 * Calls to the content, token and account servers. The config address is the config_url string
 * resource; the other base addresses come from the config through setUrls.
 */
public class ApiClient {
    private static final int GET = com.android.volley.Request.Method.GET;

    private final RequestQueue requestQueue;
    /**
     * Used only by getConfig; every other call goes to requestQueue.
     */
    private final RequestQueue configQueue;
    /**
     * All three bases stay null until setUrls. The account base serves the login cookie, the auth
     * base serves the token calls, and the content base serves the remaining calls except the
     * config and file downloads.
     */
    private String accountUrl;
    private String authUrl;
    private String contentUrl;

    public ApiClient(RequestQueue requestQueue, RequestQueue configQueue) {
        this.requestQueue = requestQueue;
        this.configQueue = configQueue;
    }

    public void setUrls(String accountUrl, String authUrl, String contentUrl) {
        this.accountUrl = accountUrl;
        this.authUrl = authUrl;
        this.contentUrl = contentUrl;
    }

    /**
     * Server time in seconds: the device clock corrected by the skew seen in the last Date header.
     */
    public long getServerTime() {
        // A positive skew means the device runs ahead of the server. For example, with a skew of
        // 2000 ms and a device clock of 1,000,002,000 ms, the result is 1,000,000 s; the division
        // truncates.
        return (System.currentTimeMillis() - TimeStats.clockSkew) / 1000;
    }

    /**
     * Device clock in whole seconds, with no skew correction, unlike getServerTime.
     */
    public long getCurrentTime() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Turns off caching on the builder before building it, then wraps the request in a GsonRequest
     * that parses into type and hands the result or the error to the listeners. T is not checked
     * against type, so the two must agree for the listener's cast to hold.
     */
    private <T> void send(RequestQueue queue, Request.Builder builder, Type type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        queue.add(new GsonRequest<T>(builder.setShouldCache(false).build(), type, listener, errorListener));
    }

    public void getConfig(Response.Listener<ApiResponse<Config>> listener, Response.ErrorListener errorListener) {
        // The path is empty, so the request goes to the config_url resource as it stands; this is
        // the one call that does not depend on setUrls.
        send(configQueue, new Request.Builder(VinsonApp.getInstance().getString(R.string.config_url), GET, ""),
                new TypeToken<ApiResponse<Config>>() {}.getType(), listener, errorListener);
    }

    public void getAllLanguageValues(Response.Listener<ApiResponse<LanguageValueList>> listener, Response.ErrorListener errorListener, String retrievedTime) {
        send(requestQueue, new Request.Builder(contentUrl, GET, "/languagevalues").addParam("retrievedTime", retrievedTime),
                new TypeToken<ApiResponse<LanguageValueList>>() {}.getType(), listener, errorListener);
    }

    public void getConfigValues(Response.Listener<ApiResponse<ConfigValues>> listener, Response.ErrorListener errorListener) {
        send(requestQueue, new Request.Builder(contentUrl, GET, "/configvalues"),
                new TypeToken<ApiResponse<ConfigValues>>() {}.getType(), listener, errorListener);
    }

    /**
     * Stores the file at url in the app's private files under name. The listener gets the stored
     * file, or null when the download or the write failed.
     */
    public void downloadFile(final String name, String url, final Response.Listener<Object> listener) {
        // A raw Volley request instead of send: the body stays as bytes with no Gson parsing, and
        // shouldCache is left at Volley's default.
        requestQueue.add(new com.android.volley.Request<byte[]>(GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure arrives as a null file through the same listener, so callers
                // must test for null instead of expecting an error callback.
                listener.onResponse(null);
            }
        }) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // With a null cache entry, Volley keeps no cached copy of the body.
                return Response.success(response.data, null);
            }

            @Override
            protected void deliverResponse(byte[] data) {
                // MODE_PRIVATE replaces any existing file of that name and keeps it private to the
                // app; try-with-resources closes the stream on both the success and the failure
                // path.
                try (FileOutputStream out = VinsonApp.getInstance().openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(data);
                } catch (IOException e) {
                    // The return stops the listener from also receiving the file path after a
                    // failed write.
                    listener.onResponse(null);
                    return;
                }
                // getFileStreamPath resolves name in the app's files directory, the same place
                // openFileOutput wrote to.
                listener.onResponse(VinsonApp.getInstance().getFileStreamPath(name));
            }
        });
    }

    public void getChannelsWithStreams(Response.Listener<ApiResponse<ChannelList>> listener, Response.ErrorListener errorListener) {
        send(requestQueue, new Request.Builder(contentUrl, GET, "/channels"),
                new TypeToken<ApiResponse<ChannelList>>() {}.getType(), listener, errorListener);
    }

    public void getChannels(Response.Listener<UtopiaChannels> listener, Response.ErrorListener errorListener) {
        send(requestQueue, new Request.Builder(contentUrl, GET, "/utopiachannels"), UtopiaChannels.class, listener, errorListener);
    }

    public void getToken(Response.Listener<GetToken> listener, Response.ErrorListener errorListener, String streamKey, String longLivedToken) {
        // A missing long-lived token is sent as an empty authToken parameter instead of being left
        // out.
        send(requestQueue, new Request.Builder(authUrl, GET, "/token").addParam("streamKey", streamKey).addParam("authToken", nullToEmpty(longLivedToken)),
                GetToken.class, listener, errorListener);
    }

    public void validateToken(Response.Listener<GetToken> listener, Response.ErrorListener errorListener, String streamKey, String token) {
        send(requestQueue, new Request.Builder(authUrl, GET, "/validate").addParam("streamKey", streamKey).addParam("token", token),
                GetToken.class, listener, errorListener);
    }

    public void getLongLivedAuthToken(Response.Listener<LongLivedAuthToken> listener, Response.ErrorListener errorListener, String authToken) {
        send(requestQueue, new Request.Builder(authUrl, GET, "/longlivedtoken").addParam("authToken", nullToEmpty(authToken)),
                LongLivedAuthToken.class, listener, errorListener);
    }

    public void getLoginCookie(Response.Listener<GetCookie> listener, Response.ErrorListener errorListener, String authToken) {
        send(requestQueue, new Request.Builder(accountUrl, GET, "/logincookie").addParam("authToken", nullToEmpty(authToken)),
                GetCookie.class, listener, errorListener);
    }

    public void getVideo(Response.Listener<ApiResponse<Video>> listener, Response.ErrorListener errorListener, String streamKey) {
        send(requestQueue, new Request.Builder(contentUrl, GET, "/video").addParam("streamKey", streamKey),
                new TypeToken<ApiResponse<Video>>() {}.getType(), listener, errorListener);
    }

    public void getCategories(Response.Listener<ApiResponse<VideoCategory>> listener, Response.ErrorListener errorListener) {
        send(requestQueue, new Request.Builder(contentUrl, GET, "/categories"),
                new TypeToken<ApiResponse<VideoCategory>>() {}.getType(), listener, errorListener);
    }

    public void getCategoriesForWeek(Response.Listener<ApiResponse<VideoCategory>> listener, Response.ErrorListener errorListener, String week, String year) {
        // A null week or year is sent as an empty parameter.
        send(requestQueue, new Request.Builder(contentUrl, GET, "/categoriesforweek").addParam("week", nullToEmpty(week)).addParam("year", nullToEmpty(year)),
                new TypeToken<ApiResponse<VideoCategory>>() {}.getType(), listener, errorListener);
    }

    public void getMenuItems(Response.Listener<ApiResponse<MenuItems>> listener, Response.ErrorListener errorListener) {
        send(requestQueue, new Request.Builder(contentUrl, GET, "/menuitems"),
                new TypeToken<ApiResponse<MenuItems>>() {}.getType(), listener, errorListener);
    }

    public void getRelatedVideos(Response.Listener<ApiResponse<List<Video>>> listener, Response.ErrorListener errorListener, String streamKey, String count) {
        // count is a string and goes out as given, for example "10".
        send(requestQueue, new Request.Builder(contentUrl, GET, "/related").addParam("streamKey", streamKey).addParam("count", count),
                new TypeToken<ApiResponse<List<Video>>>() {}.getType(), listener, errorListener);
    }

    /**
     * Maps null to an empty string so builder parameters always receive a string; every other
     * value passes through unchanged.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
