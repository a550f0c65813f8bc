package com.talnotor.vinson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts from a fresh install of the app and closes the app when it ends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void setUp() {
        AppRun.freshInstall();
    }

    @After
    public void tearDown() {
        AppRun.settle();
    }
}
