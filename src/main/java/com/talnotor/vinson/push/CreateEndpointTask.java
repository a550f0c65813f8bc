/*
 * Runs one SNS CreatePlatformEndpoint call off the main thread and hands the result to a listener.
 * `doInBackground` calls `createEndpoint` on a worker thread. `onPostExecute` then passes the
 * result to `deliverResult`, which calls the listener on the main thread. Any failure reaches the
 * listener as null.
 */
package com.talnotor.vinson.push;

import android.os.AsyncTask;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;

public class CreateEndpointTask extends AsyncTask<CreatePlatformEndpointRequest, Void, CreatePlatformEndpointResult>
{

    private AmazonSNSClient client;
    private OnEndpointCreatedListener listener;

    public interface OnEndpointCreatedListener
    {
        public void onEndpointCreated(CreatePlatformEndpointResult endpoint);
    }

    public CreateEndpointTask(AmazonSNSClient client, OnEndpointCreatedListener listener)
    {
        this.client = client;
        this.listener = listener;
    }

    @Override
    protected CreatePlatformEndpointResult doInBackground(CreatePlatformEndpointRequest... params)
    {
        return createEndpoint(params);
    }

    @Override
    protected void onPostExecute(CreatePlatformEndpointResult result)
    {
        deliverResult(result);
    }

    /**
     * Only the first request is sent. An empty argument array throws inside the try, so it also
     * yields null, the same as any client exception.
     */
    protected CreatePlatformEndpointResult createEndpoint(CreatePlatformEndpointRequest... params)
    {
        CreatePlatformEndpointResult result = null;
        try
        {
            result = client.createPlatformEndpoint(params[0]);
        }
        catch (Exception e)
        {
            // if anything fails, just return null
            return null;
        }
        return result;
    }

    /**
     * The listener must be non-null. It receives null whenever creation failed.
     */
    protected void deliverResult(CreatePlatformEndpointResult result)
    {
        listener.onEndpointCreated(result);
    }

}
