package com.talnotor.vinson.holders;

/**
 * Stores the given request reference unchanged in a mutable public field.
 */
public class RequestHolder {
    public com.android.volley.VolleyError request;

    public RequestHolder(com.android.volley.VolleyError request) {
        this.request = request;
    }
}
