/*
 * Turns a VMAP XML stream into AdPlaylistRecord objects sorted by start time. parse reads the
 * whole stream as UTF-8 into a string and rewrites VASTData and VASTAdData wrappers into XML
 * comments, so inline VAST reaches the pull parser as a single comment token. It then walks the
 * children of vmap:VMAP and hands each vmap:AdBreak to parseAdBreak, which filters by breakType,
 * turns timeOffset into seconds and calls parseAdSource for the ad location. That location is
 * either the vmap:AdTagURI text or a local URL whose path is registered with WebServer together
 * with the inline VAST. skipElement consumes every element that is not handled.
 */
package com.talnotor.vinson.vmap;

import android.util.Xml;

import com.talnotor.logging.Logger;
import com.talnotor.vinson.pojo.AdPlaylistRecord;
import com.talnotor.vinson.util.WebServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VmapParser {
    /**
     * Shared by all calls; supplies the random path suffixes for inline VAST responses.
     */
    private static Random random = new Random();

    public static List<AdPlaylistRecord> parse(InputStream inputStream) {
        List<AdPlaylistRecord> adPlaylistRecords = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, names keep their prefix, so the checks below match
            // literal names such as vmap:AdBreak.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
            StringWriter writer = new StringWriter();
            char[] buffer = new char[4096];
            // read returns -1 at end of stream; otherwise n is the number of chars filled in this
            // pass.
            for (int n; -1 != (n = reader.read(buffer)); ) {
                writer.write(buffer,0,n);
            }
            String s = writer.toString();
            // An opening VASTData or VASTAdData tag, with or without the vmap: prefix, plus the
            // whitespace after it becomes a comment opener; for example "<vmap:VASTAdData>\n
            // <VAST" becomes "<!--<VAST".
            s = s.replaceAll("<\\s*(vmap:)?VAST(Ad)?Data\\s*>\\s*","<!--");
            // The closing tag and the whitespace before it become a comment closer, so the wrapped
            // VAST is one comment whose text parseAdSource reads.
            s = s.replaceAll("\\s*</(vmap:)?VAST(Ad)?Data\\s*>","-->");
            parser.setInput(new StringReader(s));

            parser.nextTag();
            // Throws unless the first tag is vmap:VMAP; the catch below then leaves the list
            // empty.
            parser.require(XmlPullParser.START_TAG, null, "vmap:VMAP");
            // Every child start tag is consumed through its own end tag, so the next END_TAG seen
            // here closes vmap:VMAP.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("vmap:AdBreak")) {
                    AdPlaylistRecord adPlaylistRecord = parseAdBreak(parser);
                    // parseAdBreak returns null only for breaks it skips by breakType.
                    if (adPlaylistRecord != null)
                        adPlaylistRecords.add(adPlaylistRecord);
                } else {
                    skipElement(parser);
                }
            }
        } catch (Exception e) {
            // Records added before the failure are kept, then sorted and returned.
            Logger.error("VmapParser", "Unable to parse xml", e);
        }
        //sort records in ascending order
        Collections.sort(adPlaylistRecords, new Comparator<AdPlaylistRecord>() {
            @Override
            public int compare(AdPlaylistRecord lhs, AdPlaylistRecord rhs) {
                return compareStartTime(lhs, rhs);
            }

            public int compareStartTime(AdPlaylistRecord adPlaylistRecord,
                                                AdPlaylistRecord otherAdPlaylistRecord) {
                // Ascending by start time: with lhs at 30 and rhs at 0 the result is 30, so the
                // pre-roll sorts first.
                return adPlaylistRecord.mStartTimeInSeconds - otherAdPlaylistRecord.mStartTimeInSeconds;
            }
        });

        return adPlaylistRecords;
    }

    private static AdPlaylistRecord parseAdBreak(XmlPullParser parser) {
        // Stays null when the break has no vmap:AdSource child.
        String adXml = null;
        int startTimeInSeconds = 0;
        try {
            parser.require(XmlPullParser.START_TAG, null, "vmap:AdBreak");

            // Lowercased so breakType matches regardless of case.
            String breakType = parser.getAttributeValue(null, "breakType");
            if (breakType != null)
                breakType = breakType.toLowerCase();
            // Breaks whose type is absent or anything other than linear or nonlinear are consumed
            // whole and yield null.
            if (breakType == null ||
                    !(breakType.equals("linear") || breakType.equals("nonlinear"))) {
                skipElement(parser);
                return null;
            }

            String timeOffset = parser.getAttributeValue(null, "timeOffset");
            timeOffset = timeOffset.toLowerCase();
            // Reads the break's children until its own END_TAG.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("vmap:AdSource")) {
                    adXml = parseAdSource(parser);
                    // Trimming drops whitespace around the URI text.
                    adXml = adXml.trim();
                } else {
                    skipElement(parser);
                }
            }
            // "end" or "stop" maps to Integer.MAX_VALUE, so such a break sorts after every timed
            // one.
            if (timeOffset.toLowerCase().equals("end") || timeOffset.toLowerCase().equals("stop")) {
                startTimeInSeconds = Integer.MAX_VALUE;
            } else if (timeOffset.toLowerCase().equals("pre") || timeOffset.toLowerCase().equals("start")) {
                // "pre" or "start" means the very beginning.
                startTimeInSeconds = 0;
            } else if (timeOffset.indexOf(':') != -1) {
                // Parse an hh:mm:ss offset
                if (timeOffset.indexOf('.') != -1) //Trim any milliseconds
                    timeOffset = timeOffset.substring(0, timeOffset.indexOf('.'));
                String[] parts = timeOffset.split(":");
                List<String> list = Arrays.asList(parts);
                // After reversing, index 0 is seconds, 1 minutes and 2 hours whatever the count;
                // "1:30" gives [30, 1] and so 90, and parts past the third are ignored.
                Collections.reverse(list);
                int totalSeconds = 0;

                // Example: "00:01:30.500" is cut to "00:01:30", reversed to [30, 01, 00] and
                // summed as 30 + 60*1 + 3600*0 = 90.
                if (list.size() > 0)
                    totalSeconds += Integer.parseInt(list.get(0));
                if (list.size() > 1)
                    totalSeconds += 60 * Integer.parseInt(list.get(1));
                if (list.size() > 2)
                    totalSeconds += 60 * 60 * Integer.parseInt(list.get(2));

                startTimeInSeconds = totalSeconds;
            }
        } catch (Exception e) {
            Logger.error("VmapParser", "Unable to create play list record", e);
        }
        // Offsets matching none of these forms, such as "25%", leave the start time at 0.
        return new AdPlaylistRecord(startTimeInSeconds, adXml);
    }

    /**
     * Returns "" when the source holds neither a comment nor a vmap:AdTagURI; if it holds both,
     * whichever comes later wins.
     */
    private static String parseAdSource(XmlPullParser parser) throws IOException, XmlPullParserException {
        String adUrl = "";
        parser.require(XmlPullParser.START_TAG, null, "vmap:AdSource");
        // nextToken rather than next, because next does not report COMMENT events.
        while (parser.nextToken() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.COMMENT) {
                // Inline VAST is served from the local web server
                String vast = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" + parser.getText();
                // The same random numeric path is both the key passed to putResponse and the path
                // of the returned URL on port 8181.
                String urlPath = "/" + Math.abs(random.nextLong());
                adUrl = "http://127.0.0.1:8181" + urlPath;
                Logger.debug("VmapParser", "VAST: " + vast);
                WebServer.getInstance().putResponse(urlPath, vast);
            }
            // Comments, text and other non-start tokens end here.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("vmap:AdTagURI")) {
                adUrl = parseAdTagUri(parser);
            } else {
                skipElement(parser);
            }
        }
        return adUrl;
    }

    private static String parseAdTagUri(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Both require checks keep the parser on this element's END_TAG on return, which the
        // caller's loop depends on.
        parser.require(XmlPullParser.START_TAG, null, "vmap:AdTagURI");
        String url = readTagText(parser);
        parser.require(XmlPullParser.END_TAG, null, "vmap:AdTagURI");
        return url;
    }

    // Reads the text content of the current element.
    private static String readTagText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // For an empty element next() lands straight on END_TAG, no further step is taken and ""
        // is returned.
        String result = "";
        int event = parser.next();
        if (event == XmlPullParser.TEXT) {
            result = parser.getText();
            // Moves past the text, skipping surrounding whitespace, to the closing tag.
            parser.nextTag();
        }
        return result;
    }

    /**
     * Must start on a START_TAG and stops on its matching END_TAG; for "<a><b/></a>" depth goes 1,
     * 2, 1, 0.
     */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            // next() hides comments, and text events leave depth unchanged.
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
