package com.talnotor.vinson.holders;

/**
 * Stores the given request reference unchanged in a mutable public field.
 */
public class RequestHolder {
    public com.a.a.s request;

    public RequestHolder(com.a.a.s request) {
        this.request = request;
    }
}
