/*
 * Obtains a GCM registration token off the main thread and hands it to a listener on the main
 * thread. `doInBackground` runs `fetchToken`. `onPostExecute` passes the token, or null on an I/O
 * failure, through `deliverResult`.
 */
package com.talnotor.vinson.push;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talnotor.vinson.config.VinsonApp;

import java.io.IOException;

public class FetchTokenTask extends AsyncTask<Void, Void, String>
{

    private OnTokenFetchedListener listener;

    public interface OnTokenFetchedListener
    {
        public void onTokenFetched(String token);
    }

    public FetchTokenTask(OnTokenFetchedListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params)
    {
        return fetchToken(params);
    }

    @Override
    protected void onPostExecute(String token)
    {
        deliverResult(token);
    }

    protected String fetchToken(Void... params)
    {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(VinsonApp.getInstance());
        String token;
        try
        {
            // `register` is a blocking network call, which is why it runs in the background. Only
            // IOException is turned into null; any other exception propagates out of
            // `doInBackground`.
            token = gcm.register("YOUR_GCM_SENDER_ID");
        }
        catch (IOException e)
        {
            // If an error occurred, we just send back null.
            return null;
        }

        return token;
    }

    protected void deliverResult(String token)
    {
        // The listener must be non-null, and it is called on the main thread.
        listener.onTokenFetched(token);
    }

}
