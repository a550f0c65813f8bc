/*
 * Checks that a saved VOD offset holds only on the server day it was saved. Shifting
 * TimeStats.clockSkew by one day makes the same saved value read back as 0.
 */
package com.talnotor.vinson.config;

import static org.junit.Assert.assertEquals;

import com.app.common.network.TimeStats;
import com.talnotor.vinson.AppTestBase;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class AppPreferencesTest extends AppTestBase {

    @Test
    public void aSavedOffsetHoldsOnlyOnTheServerDayItWasSaved() {
        AppPreferences.getInstance().saveVodOffset(90);
        // On the same day, the saved value of 90 reads back unchanged.
        assertEquals(90, AppPreferences.getInstance().getSavedVodOffset());

        // clockSkew is a static field, so its value is kept here and restored in the finally
        // block. Otherwise later tests would run with a shifted server clock.
        long skew = TimeStats.clockSkew;
        try {
            // the server's clock a day on
            TimeStats.clockSkew = skew - TimeUnit.DAYS.toMillis(1);
            assertEquals(0, AppPreferences.getInstance().getSavedVodOffset());
        } finally {
            TimeStats.clockSkew = skew;
        }
    }
}
