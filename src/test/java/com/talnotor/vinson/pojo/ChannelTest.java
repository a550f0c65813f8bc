package com.talnotor.vinson.pojo;

import static org.junit.Assert.assertEquals;

import com.talnotor.vinson.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    @Before
    public void setUp() {
        AppRun.freshInstall();
    }

    @After
    public void tearDown() {
        AppRun.settle();
    }

    @Test
    public void thumbnailTimesFallOnTheThreeSecondGridAfterTheDelay() {
        Channel channel = new Channel();
        assertEquals("", channel.getSpecificThumbnailUrl(1010));

        channel.SpecificThumbnailUrl = "http://thumbs/one/<unixtime>.jpg";
        channel.ThumbnailDelay = 10;
        assertEquals("http://thumbs/one/999.jpg", channel.getSpecificThumbnailUrl(1009));
        assertEquals("http://thumbs/one/999.jpg", channel.getSpecificThumbnailUrl(1010));
        assertEquals("http://thumbs/one/996.jpg", channel.getSpecificThumbnailUrl(1011));
    }
}
