package com.app.common.network;

/**
 * GsonRequest applies this to each parsed response before the listener receives it.
 */
public abstract class ResponseTransformer<T> {
    /**
     * Transforms the parsed response before it is delivered.
     * 
     * @param response
     *            The deserialized form of the response
     * @return The transformed version of the object
     */
    public abstract T transform(T response);
}
