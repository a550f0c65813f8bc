package com.talnotor.vinson.pojo;

/**
 * Response received from the backend API
 */
public class ApiResponse<T> {
    public int ResponseCode;
    public int ResponseTimestamp;
    public String ResponseKey;

    /**
     * Payload of type T, which the caller chooses.
     */
    public T ResponseObject;
}
