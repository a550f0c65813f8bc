/*
 * Runs one SNS Subscribe call off the main thread and hands the result to a listener on the main
 * thread. `doInBackground` runs `subscribe`, and `onPostExecute` passes the result, or null on
 * failure, through `deliverResult`.
 */
package com.talnotor.vinson.push;

import android.os.AsyncTask;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;

public class SubscribeTask extends AsyncTask<SubscribeRequest, Void, SubscribeResult>
{

    private AmazonSNSClient client;
    private OnSubscribedListener listener;

    public interface OnSubscribedListener
    {
        public void onSubscribed(SubscribeResult result);
    }

    public SubscribeTask(AmazonSNSClient client, OnSubscribedListener listener)
    {
        this.client = client;
        this.listener = listener;
    }

    @Override
    protected SubscribeResult doInBackground(SubscribeRequest... params)
    {
        return subscribe(params);
    }

    @Override
    protected void onPostExecute(SubscribeResult result)
    {
        deliverResult(result);
    }

    /**
     * Only the first request is sent. Any client exception, or an empty argument array, makes the
     * result null instead of throwing.
     */
    protected SubscribeResult subscribe(SubscribeRequest... params)
    {
        SubscribeResult result = null;
        try
        {
            result = client.subscribe(params[0]);
        }
        catch (Exception e)
        {
            return null;
        }
        return result;
    }

    /**
     * The listener must be non-null. A null result means the subscription failed.
     */
    protected void deliverResult(SubscribeResult result)
    {
        listener.onSubscribed(result);
    }
}
