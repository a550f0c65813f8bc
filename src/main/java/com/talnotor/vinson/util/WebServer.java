/*
 * Runs one local NanoHTTPD server on a fixed port. It answers each request URI with a body stored
 * earlier through putResponse. The responses sit in a synchronized map, because requests are
 * served on the server's own threads while callers add and clear entries from other threads.
 */
package com.talnotor.vinson.util;

import com.talnotor.logging.Logger;

import fi.iki.elonen.NanoHTTPD;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WebServer extends NanoHTTPD {

	private Map<String, String> responses = Collections.synchronizedMap(new HashMap<String, String>());
	private static WebServer INSTANCE;

	private WebServer() {
		super(8181);
	}

	public static WebServer getInstance() {
		// Creates the server on the first call; later calls return that same instance.
		if (INSTANCE == null)
			INSTANCE = new WebServer();

		return INSTANCE;
	}

	public void putResponse(String url, String response) {
		responses.put(url, response);
	}

	public void clearResponses() {
		responses.clear();
	}

	@Override
	public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parms, Map<String, String> files) {
		Logger.info("WebServer", "Serving local http request " + uri);

		String response = "";

		try {
			// each prepared response is served only once
			response = responses.remove(uri);
		} catch (Exception e) {
			Logger.error("WebServer", "Unable to serve http request", e);
		}

		Response resp = new Response(response);
		// These cross-origin headers go on every response, so a page from the allowed origin can
		// read the body with credentials.
		resp.addHeader("Access-Control-Allow-Origin", "http://s0.2mdn.net");
		resp.addHeader("Access-Control-Allow-Credentials", "true");

		return resp;
	}
}
