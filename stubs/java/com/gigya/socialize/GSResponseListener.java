// Stand-in for the Gigya sign-in SDK: callback for the answer to a request.
package com.gigya.socialize;

public interface GSResponseListener {

    void onGSResponse(String method, GSResponse response, Object context);
}
