/*
 * Volley error signalling a redirect, holding the Location header value it was built from.
 */
package com.app.common.network;

import com.android.volley.VolleyError;

public class RedirectException extends VolleyError {

	private String location;

	public RedirectException(String location) {
		super("request is redirected to " + location);
		this.location = location;
	}
}
