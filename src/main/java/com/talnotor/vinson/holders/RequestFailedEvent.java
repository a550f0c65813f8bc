package com.talnotor.vinson.holders;

/**
 * Stores the given error reference unchanged in a mutable public field.
 */
public class RequestFailedEvent {
    public com.android.volley.VolleyError error;

    public RequestFailedEvent(com.android.volley.VolleyError error) {
        this.error = error;
    }
}
