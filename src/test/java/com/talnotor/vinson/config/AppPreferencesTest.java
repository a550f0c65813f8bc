package com.talnotor.vinson.config;

import static org.junit.Assert.assertEquals;

import com.app.common.network.TimeStats;
import com.talnotor.vinson.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Before
    public void setUp() {
        AppRun.freshInstall();
    }

    @After
    public void tearDown() {
        AppRun.settle();
    }

    @Test
    public void aSavedOffsetHoldsOnlyOnTheServerDayItWasSaved() {
        AppPreferences.getInstance().saveVodOffset(90);
        assertEquals(90, AppPreferences.getInstance().getSavedVodOffset());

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
