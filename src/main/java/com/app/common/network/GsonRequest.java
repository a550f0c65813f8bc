/*
 * Volley request that deserializes the decoded body with Gson into a given Type, optionally passes
 * the result through a ResponseTransformer, and delivers it with cache metadata taken from the
 * response headers.
 */
package com.app.common.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public class GsonRequest<T> extends BaseRequest<T> {
	protected Gson gson;
	protected Type type;
	protected ResponseTransformer<T> transformer;

	/**
	 * Convenience form with no transformer, flags 14 = 2 + 4 + 8 so all three optional steps run,
	 * and a retry policy using the request's timeout with zero retries.
	 */
	public GsonRequest(Request request, Type type,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		// flags 14: redirect, server time and charset handling
		this(request, type, listener, errorListener, null, 14, new DefaultRetryPolicy(request.timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	public GsonRequest(Request request, Type type,
			Response.Listener<T> listener, Response.ErrorListener errorListener, ResponseTransformer<T> transformer, int flags, RetryPolicy retryPolicy) {
		super(request, listener, errorListener, flags, retryPolicy);
		this.gson = new Gson();
		this.type = type;
		this.transformer = transformer;
	}

	@Override
	protected Response<T> parseBody(String body, NetworkResponse response) {
		try {
			T object = this.gson.fromJson(body, this.type);
			if (this.transformer != null) {
				// The transformer's return value replaces the parsed object before delivery.
				object = this.transformer.transform(object);
			}
			return Response.success(object, HttpHeaderParser.parseCacheHeaders(response));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}

}
