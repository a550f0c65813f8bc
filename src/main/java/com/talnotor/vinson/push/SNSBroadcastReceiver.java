/*
 * Receives push broadcasts and forwards each intent to SNSIntentService, holding a wake lock while
 * that service starts.
 */
package com.talnotor.vinson.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class SNSBroadcastReceiver extends WakefulBroadcastReceiver
{
    @Override public void onReceive(Context context, Intent intent)
    {
        // Retargets the incoming intent at SNSIntentService in this app's package, keeping its
        // extras. `startWakefulService` takes a wake lock that the service releases when it
        // finishes.
        ComponentName comp = new ComponentName(context.getPackageName(), SNSIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }
}
