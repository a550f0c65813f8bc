/*
 * Plain descriptor of an HTTP call, built through Builder and read by BaseRequest for method, URL,
 * headers, body, caching, timeout and priority. toUrl joins baseUrl and path and, for GET and
 * DELETE only, appends params as a query string; for other methods BaseRequest sends params in the
 * body. Builder defaults are caching on, a 10-second timeout, normal priority, and empty params
 * and headers.
 */
package com.app.common.network;

import com.android.volley.Request.Method;
import com.android.volley.Request.Priority;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class Request {
	public int method;
	public String url;
	public List<NameValuePair> params;
	public Map<String, String> headers;//not included in param
	public boolean shouldCache;
	public int timeout;
	public String baseUrl;
	public String body;
	public Priority priority;
	
	/**
	 * The params list and headers map are shared by reference with the Builder, so two Requests
	 * built from one Builder share the same params.
	 */
	private Request(Builder builder){
		this.method = builder.method;
		this.url = builder.path;
		this.params = builder.params;
		this.headers = builder.headers;
		this.shouldCache = builder.shouldCache;
		this.timeout = builder.timeout;
		this.baseUrl = builder.baseUrl;
		this.body = builder.body;
		this.priority = builder.priority;
	}
	
	public String toUrl() {
		String url = this.baseUrl + this.url;
		switch (method) {// add the query parameters for methods 0 and 3
		case Method.GET:
		case Method.DELETE: {
			if (this.params != null && this.params.size() > 0) {
				// Base "/api", path "/items" and param q="a b" give "/api/items?q=a+b"; a path
				// already holding "?x=1" gets "&q=a+b" appended instead.
				if (url.contains("?")) {// The url contains query string
										// parameters.
					url += "&" + URLEncodedUtils.format(this.params, "utf-8");
				} else {
					url += "?" + URLEncodedUtils.format(this.params, "utf-8");
				}
			}
		}
			break;
		default:
			break;
		}
		return url;
	}
	
	/**
	 * Needs a non-null params list, which Builder always provides.
	 */
	public void addParam(String name, String value) {
		this.params.add(new BasicNameValuePair(name, value));
	}
	
	public static class Builder {
	    private final int method;
	    private final String path;
	    private String baseUrl = null;
	    private List<NameValuePair> params = new ArrayList<NameValuePair>();
	    private Map<String, String> headers = new HashMap<String, String>();
	    private boolean shouldCache = true;
	    private int timeout = 10 * 1000; 
	    private String body = null;
	    private Priority priority = Priority.NORMAL;

	    public Builder(String baseUrl, int method, String path) {
	    	this.baseUrl = baseUrl;
	        this.method = method;
	        this.path = path;
	    }

	    public Builder setTimeout(int timeout){
	    	this.timeout = timeout;
	    	return this;
	    }
	    
	    public Builder addParam(String name, String value) {
	        this.params.add(new BasicNameValuePair(name, value));
	        return this;
	    }
	    
	    public Builder setShouldCache(boolean shouldCache) {
	    	this.shouldCache = shouldCache;
			return this;
	    }
	    
	    public Request build() {
	        return new Request(this);
	    }
	}
	
}
