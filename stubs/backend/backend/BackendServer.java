package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local stand-in for the content, auth, account, Gigya, SNS and ad servers, answering from the
 * JSON files in stubs/data.
 */
public final class BackendServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    static final Object LOCK = new Object();

    private static HttpServer server;
    private static ExecutorService executor;
    private static JsonObject data;

    private BackendServer() {
    }

    public static synchronized void start(int port) {
        if (server != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        data();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", BackendServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        Thread.currentThread().join();
    }

    public static JsonObject data() {
        synchronized (LOCK) {
            if (data == null) {
                reload();
            }
            return data;
        }
    }

    public static void reload() {
        Path dir = Paths.get(System.getProperty("backend.data", "stubs/data"));
        JsonObject loaded = new JsonObject();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                loaded.add(name.substring(0, name.length() - 5), new JsonParser().parse(text));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        synchronized (LOCK) {
            data = loaded;
        }
    }

    /** The attributes (Token, Enabled) of an SNS push endpoint, or null when none was made. */
    public static Map<String, String> snsEndpoint(String endpointArn) {
        synchronized (LOCK) {
            return Sns.endpoint(endpointArn);
        }
    }

    public static boolean snsSubscribed(String topicArn, String endpointArn) {
        synchronized (LOCK) {
            return Sns.subscribed(topicArn, endpointArn);
        }
    }

    static JsonElement get(String name) {
        return data().get(name);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ------------------------------------------------------------------ http

    static final class Reply {
        final int status;
        final String type;
        final byte[] bytes;
        final String text;

        Reply(int status, String type, String text) {
            this.status = status;
            this.type = type;
            this.text = text;
            this.bytes = null;
        }

        Reply(String type, byte[] bytes) {
            this.status = 200;
            this.type = type;
            this.text = null;
            this.bytes = bytes;
        }
    }

    static Reply json(JsonElement body) {
        return new Reply(200, "application/json; charset=utf-8", GSON.toJson(body));
    }

    static Reply xml(int status, String body) {
        return new Reply(status, "text/xml; charset=utf-8", body);
    }

    private static Reply api(JsonElement payload) {
        JsonObject response = new JsonObject();
        response.addProperty("ResponseCode", 0);
        response.addProperty("ResponseTimestamp", (int) now());
        response.addProperty("ResponseKey", "OK");
        response.add("ResponseObject", payload == null ? JsonNull.INSTANCE : payload);
        return json(response);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parseForm(readBody(exchange.getRequestBody())));
            }
            if (path.startsWith("/images/") || path.startsWith("/thumbs/")) {
                reply = new Reply("image/png", Images.render(path));
            } else {
                synchronized (LOCK) {
                    reply = route(exchange.getRequestMethod(), path, params,
                            exchange.getRequestHeaders().getFirst("Cookie"), host);
                }
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain; charset=utf-8", "Internal error: " + e);
        }
        byte[] body = reply.bytes != null ? reply.bytes
                : reply.text.replace("{host}", host).getBytes(StandardCharsets.UTF_8);
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Date", httpDate.format(new Date()));
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Reply route(String method, String path, Map<String, String> p, String cookie, String host) {
        switch (path) {
            case "/config":
                return api(get("config"));
            case "/content/languagevalues":
                return api(languageValues(p.get("retrievedTime")));
            case "/content/configvalues":
                return api(configValues());
            case "/content/channels": {
                JsonObject list = new JsonObject();
                list.add("Channels", get("channels"));
                return api(list);
            }
            case "/content/utopiachannels": {
                JsonObject list = new JsonObject();
                list.add("channels", get("utopiachannels"));
                return json(list);
            }
            case "/content/video":
                return api(video(p.get("streamKey")));
            case "/content/categories":
                return api(category(get("categories").getAsJsonObject()));
            case "/content/categoriesforweek":
                return api(week(p.get("week"), p.get("year")));
            case "/content/menuitems": {
                JsonObject items = new JsonObject();
                items.add("MenuItems", get("menuitems"));
                return api(items);
            }
            case "/content/related":
                return api(related(p.get("streamKey"), p.get("count")));
            case "/auth/token":
                return json(Auth.token(p.get("streamKey"), p.get("authToken")));
            case "/auth/validate":
                return json(Auth.validate(p.get("streamKey"), p.get("token")));
            case "/auth/longlivedtoken":
                return json(Auth.longLivedToken(p.get("authToken")));
            case "/account/logincookie":
                return json(Auth.loginCookie(p.get("authToken"), host));
            case "/ads/vmap":
                return xml(200, Ads.vmap(parseInt(p.get("duration"), 0)));
            case "/ads/vast":
                return xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + Ads.vast(String.valueOf(p)));
            case "/":
                if ("POST".equals(method)) {
                    return Sns.handle(p);
                }
                break;
            default:
                if (path.startsWith("/gigya/")) {
                    return json(Auth.gigya(path.substring("/gigya/".length()), p));
                }
                if (path.startsWith("/pages/")) {
                    return new Reply(200, "text/html; charset=utf-8", Auth.page(path.substring("/pages/".length()), cookie));
                }
        }
        return new Reply(404, "text/plain; charset=utf-8", "Not found: " + path);
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> result = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    // ------------------------------------------------------------------ content

    static JsonObject settings() {
        JsonObject values = get("configvalues").getAsJsonObject();
        JsonObject all = new JsonObject();
        for (String key : new String[]{"general_misc", "android_misc"}) {
            for (Map.Entry<String, JsonElement> e : values.getAsJsonObject(key).entrySet()) {
                all.add(e.getKey(), e.getValue());
            }
        }
        return all;
    }

    private static JsonObject languageValues(String retrievedTime) {
        String since = retrievedTime == null ? "" : retrievedTime;
        JsonArray changed = new JsonArray();
        for (JsonElement value : get("languagevalues").getAsJsonArray()) {
            if (value.getAsJsonObject().get("UpdatedTime").getAsString().compareTo(since) > 0) {
                changed.add(value);
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject result = new JsonObject();
        result.add("LanguageValueList", changed);
        result.addProperty("RetrievedTime", format.format(new Date()));
        return result;
    }

    private static JsonObject configValues() {
        JsonObject values = get("configvalues").getAsJsonObject();
        String updated = values.get("UpdatedTime").getAsString();
        JsonArray list = new JsonArray();
        list.add(configValue("android_colors", updated, values.getAsJsonObject("android_colors")));
        if (values.has("general_misc")) {
            JsonObject general = values.getAsJsonObject("general_misc").deepCopy();
            general.addProperty("VODWeekStartDate2", weekStartDate());
            list.add(configValue("general_misc", updated, general));
        }
        if (values.has("android_misc")) {
            list.add(configValue("android_misc", updated, values.getAsJsonObject("android_misc")));
        }
        for (String density : new String[]{"mdpi", "hdpi", "xhdpi", "xxhdpi"}) {
            JsonObject images = new JsonObject();
            for (JsonElement name : values.getAsJsonArray("images")) {
                images.addProperty(name.getAsString(), "http://{host}/images/" + density + "/" + name.getAsString() + ".png");
            }
            list.add(configValue("android_images_" + density, updated, images));
        }
        JsonObject result = new JsonObject();
        result.add("ConfigValueList", list);
        return result;
    }

    private static JsonObject configValue(String key, String updated, JsonObject value) {
        JsonObject entry = new JsonObject();
        entry.addProperty("Key", key);
        entry.addProperty("UpdatedTime", updated);
        entry.add("Value", value);
        return entry;
    }

    private static Calendar weekCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        return calendar;
    }

    /** yyyyww of the week three weeks before the current one. */
    private static String weekStartDate() {
        Calendar calendar = weekCalendar();
        calendar.add(Calendar.WEEK_OF_YEAR, -3);
        return String.format(Locale.US, "%04d%02d", calendar.getWeekYear(), calendar.get(Calendar.WEEK_OF_YEAR));
    }

    /** Start of the day daysAgo days back plus the given hour, but never later than now. */
    private static long videoTimestamp(JsonObject video) {
        ZoneId zone = ZoneId.systemDefault();
        long dayStart = LocalDate.now(zone).minusDays(video.get("daysAgo").getAsInt()).atStartOfDay(zone).toEpochSecond();
        long timestamp = dayStart + video.get("hour").getAsInt() * 3600L;
        return Math.min(timestamp, Math.max(dayStart, now() - 60));
    }

    private static JsonObject videoOut(JsonObject video) {
        JsonObject out = video.deepCopy();
        out.remove("daysAgo");
        out.remove("hour");
        out.addProperty("Timestamp", videoTimestamp(video));
        return out;
    }

    static JsonObject findVideo(String streamKey) {
        for (JsonElement video : get("videos").getAsJsonArray()) {
            if (video.getAsJsonObject().get("StreamKey").getAsString().equals(streamKey)) {
                return video.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject video(String streamKey) {
        JsonObject video = findVideo(streamKey);
        return video == null ? null : videoOut(video);
    }

    private static JsonArray related(String streamKey, String count) {
        int limit = parseInt(count, 10);
        JsonArray result = new JsonArray();
        for (JsonElement video : get("videos").getAsJsonArray()) {
            if (result.size() < limit && !video.getAsJsonObject().get("StreamKey").getAsString().equals(streamKey)) {
                result.add(videoOut(video.getAsJsonObject()));
            }
        }
        return result;
    }

    private static JsonObject category(JsonObject source) {
        JsonObject out = source.deepCopy();
        JsonArray subs = new JsonArray();
        for (JsonElement sub : source.getAsJsonArray("SubCategories")) {
            subs.add(category(sub.getAsJsonObject()));
        }
        JsonArray videos = new JsonArray();
        for (JsonElement key : source.getAsJsonArray("Videos")) {
            JsonObject video = findVideo(key.getAsString());
            if (video != null) {
                videos.add(videoOut(video));
            }
        }
        out.add("SubCategories", subs);
        out.add("Videos", videos);
        return out;
    }

    private static JsonObject week(String week, String year) {
        Calendar calendar = weekCalendar();
        int w = parseInt(week, -1);
        int y = parseInt(year, -1);
        if (w > 0 && y > 0) {
            calendar.setWeekDate(y, w, Calendar.MONDAY);
        } else {
            w = calendar.get(Calendar.WEEK_OF_YEAR);
            y = calendar.getWeekYear();
            calendar.setWeekDate(y, w, Calendar.MONDAY);
        }
        ZoneId zone = ZoneId.systemDefault();
        LocalDate monday = calendar.getTime().toInstant().atZone(zone).toLocalDate();
        JsonArray days = new JsonArray();
        boolean any = false;
        for (int i = 0; i < 7; i++) {
            LocalDate date = monday.plusDays(i);
            long start = date.atStartOfDay(zone).toEpochSecond();
            long end = date.plusDays(1).atStartOfDay(zone).toEpochSecond();
            JsonArray videos = new JsonArray();
            for (JsonElement element : get("videos").getAsJsonArray()) {
                JsonObject video = videoOut(element.getAsJsonObject());
                long timestamp = video.get("Timestamp").getAsLong();
                if (timestamp >= start && timestamp < end) {
                    videos.add(video);
                }
            }
            any |= videos.size() > 0;
            JsonObject day = new JsonObject();
            day.addProperty("ID", Integer.parseInt(String.format(Locale.US, "%04d%02d%02d", date.getYear(), date.getMonthValue(), date.getDayOfMonth())));
            day.addProperty("Name", date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
            day.add("Image", JsonNull.INSTANCE);
            day.addProperty("CategoryType", "day");
            day.addProperty("Day", String.format(Locale.US, "%04d%02d%02d", date.getYear(), date.getMonthValue(), date.getDayOfMonth()));
            day.add("SubCategories", new JsonArray());
            day.add("Videos", videos);
            days.add(day);
        }
        if (!any) {
            return null;
        }
        JsonObject root = new JsonObject();
        root.addProperty("ID", y * 100 + w);
        root.addProperty("Name", "Week " + w);
        root.add("Image", JsonNull.INSTANCE);
        root.addProperty("CategoryType", "week");
        root.add("Day", JsonNull.INSTANCE);
        root.add("SubCategories", days);
        root.add("Videos", new JsonArray());
        return root;
    }

    /** Availability of a clip, channel stream or 360 channel with this key, or null. */
    static JsonObject availabilityOf(String streamKey) {
        JsonObject video = findVideo(streamKey);
        if (video != null) {
            return video.getAsJsonObject("Availability");
        }
        for (JsonElement channel : get("channels").getAsJsonArray()) {
            for (JsonElement stream : channel.getAsJsonObject().getAsJsonArray("Streams")) {
                JsonObject config = stream.getAsJsonObject().getAsJsonObject("ConfigValue");
                if (config.get("Key").getAsString().equals(streamKey)) {
                    return config.getAsJsonObject("availability");
                }
            }
        }
        for (JsonElement channel : get("utopiachannels").getAsJsonArray()) {
            if (channel.getAsJsonObject().get("streamKey").getAsString().equals(streamKey)) {
                return channel.getAsJsonObject().getAsJsonObject("availability");
            }
        }
        return null;
    }
}
