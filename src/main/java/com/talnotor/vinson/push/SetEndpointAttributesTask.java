/*
 * Sends one SNS SetEndpointAttributes call off the main thread and reports success as a boolean to
 * a listener on the main thread. `doInBackground` runs `setEndpointAttributes`, and
 * `onPostExecute` forwards its result through `deliverResult`.
 */
package com.talnotor.vinson.push;

import android.os.AsyncTask;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;

public class SetEndpointAttributesTask extends AsyncTask<SetEndpointAttributesRequest, Void, Boolean>
{

    private AmazonSNSClient client;
    private OnAttributesSetListener listener;

    public interface OnAttributesSetListener
    {
        public void onAttributesSet(boolean success);
    }

    public SetEndpointAttributesTask(AmazonSNSClient client, OnAttributesSetListener listener)
    {
        this.client = client;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(SetEndpointAttributesRequest... params)
    {
        return setEndpointAttributes(params);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        deliverResult(result);
    }

    /**
     * Only the first request is sent. The result is true when the call returns, and false on any
     * exception, including an empty argument array, so it is never null when unboxed for the
     * listener.
     */
    protected Boolean setEndpointAttributes(SetEndpointAttributesRequest... params)
    {
        try
        {
            client.setEndpointAttributes(params[0]);
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    protected void deliverResult(Boolean result)
    {
        listener.onAttributesSet(result);
    }

}
