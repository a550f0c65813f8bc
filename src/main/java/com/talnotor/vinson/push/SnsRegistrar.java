/*
 * Registers the device for push messages through a chain of asynchronous steps: fetch or reuse the
 * GCM token, create an SNS platform endpoint, enable it, subscribe it to a topic, then sync app
 * tokens with Gigya when a user is logged in. Each step starts the next from its listener, which
 * runs on the main thread, so the steps run strictly in order. A failure at any step stops the
 * chain and reports `setSnsFinished(false)` to UserManager. The endpoint ARN and topic ARN are
 * stored in UserManager, and later steps read them back from there.
 */
package com.talnotor.vinson.push;

import android.text.TextUtils;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.talnotor.vinson.config.AppPreferences;
import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.managers.UserManager;

import java.util.HashMap;
import java.util.Map;

public class SnsRegistrar
{
    private static SnsRegistrar instance;

    /**
     * Built only by `init`. Every later step uses it, so the chain works only after `init` found a
     * configured API domain.
     */
    private AmazonSNSClient client;

    private SnsRegistrar()
    {

    }

    /**
     * Creates the single instance lazily on the first call and returns the same one afterwards.
     */
    public static SnsRegistrar getInstance()
    {
        if(instance == null)
            instance = new SnsRegistrar();

        return instance;
    }

    public void init()
    {
        // Without an API domain, no client is built and no SNS step runs.
        if(ConfigManager.getString("SNSAPIDomain") != null)
        {
            // The key getters read ConfigManager each time the client asks for credentials, rather
            // than copying the values once at construction.
            client = new AmazonSNSClient(new AWSCredentials() {
                @Override
                public String getAWSAccessKeyId()
                {
                    return ConfigManager.getString("SNSAccessKey");
                }

                @Override
                public String getAWSSecretKey()
                {
                    return ConfigManager.getString("SNSSecretKey");
                }
            });
            client.setEndpoint(ConfigManager.getString("SNSAPIDomain"));

            ensureToken();
        }
        else
        {
            // With no API domain configured, the finished flag is reported as false immediately.
            UserManager.getInstance().setSnsFinished(false);
        }

    }

    private void ensureToken()
    {
        final AppPreferences prefs = AppPreferences.getInstance();

        // A null or empty stored registration id triggers a fetch. Otherwise the saved token is
        // reused and no network call is made.
        if (TextUtils.isEmpty(prefs.getRegistrationId()))
        {
            new FetchTokenTask(new FetchTokenTask.OnTokenFetchedListener() {

                @Override
                public void onTokenFetched(String token)
                {
                    if (token == null)
                    {
                        UserManager.getInstance().setSnsFinished(false);
                    }
                    else
                    {
                        // The token is saved before `createEndpoint` because that method reads it
                        // back from AppPreferences rather than taking it as a parameter.
                        prefs.saveRegistrationId(token);
                        createEndpoint();
                    }
                }
            }).execute();
        }
        else
        {
            createEndpoint();
        }
    }



    private void createEndpoint()
    {
        final AppPreferences prefs = AppPreferences.getInstance();
        final UserManager userManager = UserManager.getInstance();

        CreatePlatformEndpointRequest request = new CreatePlatformEndpointRequest();
        request.setPlatformApplicationArn(ConfigManager.getString("SNSPlatformEndPointArn"));
        request.setToken(prefs.getRegistrationId());

        new CreateEndpointTask(client, new CreateEndpointTask.OnEndpointCreatedListener() {

            @Override
            public void onEndpointCreated(CreatePlatformEndpointResult result)
            {
                if (result == null)
                {
                    UserManager.getInstance().setSnsFinished(false);
                }
                else
                {

                    // The endpoint ARN is stored as the SNS token. `enableEndpoint` and
                    // `subscribeTopic` read it back from UserManager, and `SNSEntry.update` copies
                    // it into its `snsArn` field.
                    userManager.setSnsToken(result.getEndpointArn());
                    enableEndpoint();
                }
            }

        }).execute(request);
    }

    private void enableEndpoint()
    {
        final UserManager userManager = UserManager.getInstance();

        SetEndpointAttributesRequest setRequest = new SetEndpointAttributesRequest();
        setRequest.setEndpointArn(userManager.getSnsToken());

        Map<String, String> attribs = new HashMap<String, String>();

        // Setting the endpoint attribute "Enabled" to "true" re-enables an existing endpoint that
        // SNS had turned off, as well as a new one.
        attribs.put("Enabled", "true");

        setRequest.setAttributes(attribs);

        new SetEndpointAttributesTask(client, new SetEndpointAttributesTask.OnAttributesSetListener() {

            @Override
            public void onAttributesSet(boolean success)
            {
                // The flag is set here before the subscription runs. On success, `subscribeTopic`
                // follows and later overwrites the flag with false or true.
                userManager.setSnsFinished(success);

                if(success)
                    subscribeTopic();
            }

        }).execute(setRequest);
    }

    private void subscribeTopic()
    {
        final UserManager userManager = UserManager.getInstance();

        // Subscribes the stored endpoint ARN to the configured topic using the "application"
        // protocol.
        final SubscribeRequest subscribeRequest = new SubscribeRequest(ConfigManager.getString("SNSSubscribeArn"), "application", userManager.getSnsToken());

        new SubscribeTask(client, new SubscribeTask.OnSubscribedListener() {

            @Override
            public void onSubscribed(SubscribeResult result)
            {
                if (result == null)
                {
                    UserManager.getInstance().setSnsFinished(false);
                }
                else
                {
                    // Save the subscribed topic, then sync with Gigya
                    userManager.setSnsTopicArn(subscribeRequest.getTopicArn());
                    // The topic ARN is taken from the request, because the result object is only
                    // checked for null.
                    syncGigyaStatus();
                }
            }

        }).execute(subscribeRequest);
    }

    private void syncGigyaStatus()
    {
        final UserManager userManager = UserManager.getInstance();

        // Only a logged-in user has app tokens to sync. Otherwise, reaching this point counts as
        // finished.
        if(userManager.isLoggedIn())
        {
            userManager.syncAppTokens(new GSResponseListener()
            {

                @Override
                public void onGSResponse(String method, GSResponse response, Object context)
                {
                    // The sync counts as successful only when Gigya's error code is 0; any other
                    // code reports false.
                    UserManager.getInstance().setSnsFinished(response.getErrorCode() == 0);
                }
            });
        }
        else
        {
            UserManager.getInstance().setSnsFinished(true);
        }
    }



}
