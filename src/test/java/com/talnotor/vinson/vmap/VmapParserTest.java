/*
 * Feeds hand-built VMAP documents to VmapParser and checks the ad playlist records it returns:
 * each break's start time in seconds, its tag URL and the order of the records. Inline VAST data
 * gets no URL of its own; instead it is served once by the local WebServer under a numeric path.
 * Broken or foreign documents give the breaks parsed before the fault, which may be none.
 */
package com.talnotor.vinson.vmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talnotor.vinson.AppTestBase;
import com.talnotor.vinson.pojo.AdPlaylistRecord;
import com.talnotor.vinson.util.WebServer;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

public class VmapParserTest extends AppTestBase {

    /**
     * A minimal VAST document, placed inline and then compared with what the local server returns.
     */
    private static final String VAST = "<VAST version=\"3.0\"><Ad id=\"spot\"><InLine><AdTitle>Spot</AdTitle></InLine></Ad></VAST>";

    private static String adBreak(String offset, String type, String source) {
        return "<vmap:AdBreak timeOffset=\"" + offset + "\" breakType=\"" + type + "\"><vmap:AdSource>" + source + "</vmap:AdSource></vmap:AdBreak>\n";
    }

    private static String tag(String url) {
        // The URL is padded with spaces inside the CDATA, so the expected URLs show that the
        // parser trims it.
        return "<vmap:AdTagURI templateType=\"vast3\"><![CDATA[ " + url + " ]]></vmap:AdTagURI>";
    }

    private static List<AdPlaylistRecord> parse(String body) {
        // Only the declaration and the root's opening tag are added, so each body must close the
        // root itself or the document stays incomplete.
        return VmapParser.parse(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">\n" + body).getBytes(StandardCharsets.UTF_8)));
    }

    private static List<Integer> starts(List<AdPlaylistRecord> records) {
        List<Integer> starts = new ArrayList<>();
        for (AdPlaylistRecord record : records) {
            starts.add(record.mStartTimeInSeconds);
        }
        return starts;
    }

    private static String served(String path) throws IOException {
        // Calls the server's serve method directly, with empty header, parameter and file maps,
        // instead of going over HTTP.
        NanoHTTPD.Response response = WebServer.getInstance().serve(path, NanoHTTPD.Method.GET, new HashMap<>(), new HashMap<>(), new HashMap<>());
        InputStream data = response.getData();
        // A response without data, as after the single serving, comes back as null.
        return data == null ? null : new String(data.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void breaksAreTimedFromTheirOffsetsAndSortedWithInlineAdsServedLocally() throws IOException {
        List<AdPlaylistRecord> records = parse(adBreak("end", "linear", tag("http://ads.test/post"))
                + adBreak("01:02:03.500", "linear", "<vmap:VASTAdData>\n  " + VAST + "\n</vmap:VASTAdData>")
                + adBreak("10:00", "nonlinear", tag("http://ads.test/mid"))
                + "<vmap:Extensions><vmap:Extension type=\"x\"><x/></vmap:Extension></vmap:Extensions>\n"
                + adBreak("start", "Linear", tag("http://ads.test/pre"))
                + adBreak("00:05:00", "display", tag("http://ads.test/other"))
                + adBreak("50%", "linear", tag("http://ads.test/half"))
                + adBreak("stop", "linear", "")
                + "</vmap:VMAP>");

        // The offsets read as follows: start and 50% give 0, 10:00 gives 600, 01:02:03.500 gives
        // 3723 (3600 + 120 + 3, fraction dropped), and end and stop give Integer.MAX_VALUE. The
        // display break is left out, the capitalised Linear is accepted, and equal times keep
        // document order.
        assertEquals(Arrays.asList(0, 0, 600, 3723, Integer.MAX_VALUE, Integer.MAX_VALUE), starts(records));
        assertEquals("http://ads.test/pre", records.get(0).mUrl);
        assertEquals("http://ads.test/half", records.get(1).mUrl);
        assertEquals("http://ads.test/mid", records.get(2).mUrl);
        assertEquals("http://ads.test/post", records.get(4).mUrl);
        // The stop break had an empty source, so its URL is empty.
        assertEquals("", records.get(5).mUrl);

        String local = records.get(3).mUrl;
        // The inline break's URL points to the local server on port 8181 with a numeric path.
        assertTrue(local, local.matches("http://127\\.0\\.0\\.1:8181/\\d+"));
        String path = local.substring("http://127.0.0.1:8181".length());
        // The server returns the VAST element re-serialised with its own XML declaration.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" + VAST, served(path));
        // A second request for the same path gets no data.
        assertNull("served once", served(path));
    }

    @Test
    public void badDocumentsGiveTheBreaksReadBeforeTheFault() {
        // A document that is not VMAP, and an empty stream, both give no records rather than an
        // error.
        assertEquals(0, VmapParser.parse(new ByteArrayInputStream("<html><body>busy</body></html>".getBytes(StandardCharsets.UTF_8))).size());
        assertEquals(0, VmapParser.parse(new ByteArrayInputStream(new byte[0])).size());

        List<AdPlaylistRecord> records = parse(adBreak("end", "linear", tag("http://ads.test/post"))
                + adBreak("00:00:30", "linear", tag("http://ads.test/mid"))
                + "<vmap:AdBreak timeOffset=\"start\" breakTy");
        // The cut-off third break is lost; the two complete ones are kept and sorted, with the
        // break at 30 first.
        assertEquals(Arrays.asList(30, Integer.MAX_VALUE), starts(records));
    }
}
