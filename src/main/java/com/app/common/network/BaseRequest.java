/*
 * Volley request base that takes method, URL, headers, body, caching and priority from a Request
 * descriptor and hands the decoded response text to a subclass's parseBody. A flags bitmask
 * switches optional steps in parseNetworkResponse: 2 turns a Location header into a
 * RedirectException, 4 records server time in TimeStats, and 8 decodes with the Content-Type
 * charset instead of UTF-8.
 */
package com.app.common.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;

import org.apache.http.client.utils.URLEncodedUtils;

public abstract class BaseRequest<T> extends com.android.volley.Request<T> {

	private final Response.Listener<T> listener;
	private final int flags;

	protected final Request request;

	public BaseRequest(Request request, Response.Listener<T> listener,
			Response.ErrorListener errorListener, int flags, RetryPolicy retryPolicy) {
		// The URL is built once here, so later changes to request.params do not reach the query
		// string.
		super(request.method, request.toUrl(), errorListener);
		setShouldCache(request.shouldCache);
		setRetryPolicy(retryPolicy);

		this.listener = listener;
		this.flags = flags;
		this.request = request;
	}

	private void updateServerTime(Map<String, String> headers, String key) {
		String dateString = headers.get(key);
		try {
			// An unparseable header throws here, before either field is set, and is only printed;
			// skew is local minus server milliseconds, positive when the device clock is ahead.
			TimeStats.lastServerTime = Date.parse(dateString);
			TimeStats.clockSkew = System.currentTimeMillis() - TimeStats.lastServerTime;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		final Map<String, String> headers = response.headers;

		// flag 2: a Location header is reported as a redirect
		if ((this.flags & 2) == 2
				&& headers.containsKey("Location")) {
			// Checked before any body decoding, so a redirect response never reaches parseBody.
			return Response.error(new RedirectException(headers
					.get("Location")));
		}

		// flag 4: record the server time from the Date header
		if ((this.flags & 4) == 4) {
			// Header map lookups are case-sensitive, so both spellings are tried, lowercase first.
			if (headers.containsKey("date")) {
				updateServerTime(headers, "date");
			} else if (headers.containsKey("Date")) {
				updateServerTime(headers, "Date");
			}
		}

		String parsed;
		try {
			// flag 8: use the charset given in the Content-Type header
			if ((this.flags & 8) == 8
					&& headers.containsKey("Content-Type")
					&& headers.get("Content-Type").contains("charset=")) {
				parsed = new String(response.data,
						HttpHeaderParser.parseCharset(headers));
			} else {
				parsed = new String(response.data, "UTF-8");
			}
			return parseBody(parsed, response);

		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		}
	}

	protected abstract Response<T> parseBody(String body, NetworkResponse response);

	@Override
	protected void deliverResponse(T response) {
		this.listener.onResponse(response);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Non-null request headers replace Volley's defaults entirely rather than merging with
		// them.
		return request.headers != null ? request.headers : super.getHeaders();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// Form parameters win over a raw body; they are URL-encoded as name=value pairs joined by
		// '&', such as a=1&b=x+y.
		if (request.params != null && !request.params.isEmpty()) {
			try {
				String body = URLEncodedUtils.format(request.params,
						getParamsEncoding());
				return body.getBytes(getParamsEncoding());
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Encoding not supported: "
						+ getParamsEncoding(), e);
			}
		} else if (request.body != null) {
			// Uses the platform default charset.
			return request.body.getBytes();
		} else {
			return super.getBody();
		}
	}

	@Override
	public Priority getPriority() {
		return request.priority;
	}

}
