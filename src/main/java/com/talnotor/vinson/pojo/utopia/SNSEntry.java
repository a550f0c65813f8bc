/*
 * Describes this device for push registration: platform, app version, device name, OS version, SNS
 * endpoint ARN and push token. `createOwnInstance` fills every field, using `update` for the
 * device values.
 */
package com.talnotor.vinson.pojo.utopia;

import android.os.Build;

import com.talnotor.vinson.config.AppPreferences;
import com.talnotor.vinson.config.VinsonApp;
import com.talnotor.vinson.managers.UserManager;

import nl.sbs.sbs6.utopia.R;

public class SNSEntry
{
    private static final String OS_PHONE = "androidphone";
    private static final String OS_TABLET = "androidtablet";

    public String os;
    public String appVersion;
    public String deviceName;
    public String osVersion;
    public String snsArn;
    public String token;

    public SNSEntry()
    {
    }

    public static SNSEntry createOwnInstance()
    {
        SNSEntry entry = new SNSEntry();
        entry.update();

        // `update` does not set the token, so it is read from the registration id that
        // SnsRegistrar saves to AppPreferences after fetching it.
        entry.token = AppPreferences.getInstance().getRegistrationId();

        return entry;
    }

    public void update()
    {
        this.appVersion = "3.1.1";

        // The phone or tablet label comes from the `is_tablet` boolean resource, so it follows the
        // resource set Android picked for the current configuration.
        this.os = VinsonApp.getInstance().getResources().getBoolean(R.bool.is_tablet) ? OS_TABLET : OS_PHONE;

        this.deviceName = Build.DEVICE;

        this.osVersion = Build.VERSION.RELEASE;

        // This is the endpoint ARN that SnsRegistrar stores via `setSnsToken`. Before that step
        // succeeds, it holds whatever UserManager returns.
        this.snsArn = UserManager.getInstance().getSnsToken();
    }

}
