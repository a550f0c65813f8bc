// Stand-in for the Gigya sign-in SDK: the answer to a request, with its error code and data.
package com.gigya.socialize;

import org.json.JSONObject;

public class GSResponse {

    private final int errorCode;
    private final String errorMessage;
    private final GSObject data;

    public GSResponse(JSONObject json) {
        errorCode = json.optInt("errorCode", 0);
        String message = json.optString("errorMessage", null);
        if (errorCode != 0 && message == null) {
            message = "Error " + errorCode;
        }
        errorMessage = errorCode == 0 ? null : message;
        data = new GSObject(json);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public GSObject getData() {
        return data;
    }

    public String getString(String key, String defaultValue) {
        return data.getString(key, defaultValue);
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
