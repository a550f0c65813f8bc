// Stand-in for Google Cloud Messaging: hands out a registration token made on the device, the same
// one on every call for the same sender ids.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final SharedPreferences preferences;

    private GoogleCloudMessaging(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("gcm", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Makes the token on the device and caches it for each sender list, unlike GCM, which gets the
     * token from Google's servers.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds) {
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(senderId);
        }
        String key = "token_" + senders;
        String token = preferences.getString(key, null);
        if (token == null) {
            token = senders + ":" + UUID.randomUUID();
            preferences.edit().putString(key, token).commit();
        }
        return token;
    }
}
