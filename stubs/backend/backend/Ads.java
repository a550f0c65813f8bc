package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

/** VMAP ad schedules and inline VAST 3.0 ads built from the spots in ads.json. */
final class Ads {

    private static final int MID_ROLL_SECONDS = 600;

    private Ads() {
    }

    static String vmap(int duration) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">\n");
        adBreak(xml, "start", "preroll", 0);
        int count = duration / MID_ROLL_SECONDS;
        for (int i = 1; i <= count; i++) {
            int offset = i * MID_ROLL_SECONDS;
            String time = String.format(Locale.US, "%02d:%02d:%02d.000", offset / 3600, offset / 60 % 60, offset % 60);
            adBreak(xml, time, "midroll-" + i, i);
        }
        adBreak(xml, "end", "postroll", count + 1);
        return xml.append("</vmap:VMAP>\n").toString();
    }

    private static void adBreak(StringBuilder xml, String offset, String id, int spot) {
        xml.append("  <vmap:AdBreak timeOffset=\"").append(offset).append("\" breakType=\"linear\" breakId=\"").append(id).append("\">\n")
                .append("    <vmap:AdSource id=\"").append(id).append("-ad\" allowMultipleAds=\"false\" followRedirects=\"true\">\n")
                .append("      <vmap:VASTAdData>\n        ").append(vast(spot)).append("\n      </vmap:VASTAdData>\n")
                .append("    </vmap:AdSource>\n  </vmap:AdBreak>\n");
    }

    static String vast(String seed) {
        return vast(seed.hashCode() & 0x7fffffff);
    }

    /** One inline linear ad; the text holds no double dash, as it may be read inside a comment. */
    private static String vast(int spot) {
        JsonArray spots = BackendServer.get("ads").getAsJsonArray();
        JsonObject ad = spots.get(spot % spots.size()).getAsJsonObject();
        String id = ad.get("id").getAsString();
        int seconds = ad.get("duration").getAsInt();
        return "<VAST version=\"3.0\"><Ad id=\"" + id + "\"><InLine>"
                + "<AdSystem>Vinson Ads</AdSystem><AdTitle>" + ad.get("title").getAsString() + "</AdTitle>"
                + "<Impression>http://{host}/ads/vast?impression=" + id + "</Impression>"
                + "<Creatives><Creative id=\"" + id + "\"><Linear>"
                + String.format(Locale.US, "<Duration>00:00:%02d</Duration>", seconds)
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
                + "http://{host}/vod/" + id + ".mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
    }
}
