/*
 * Checks how a channel turns a time into a thumbnail URL from its template, and that an unset
 * template gives an empty string.
 */
package com.talnotor.vinson.pojo;

import static org.junit.Assert.assertEquals;

import com.talnotor.vinson.AppTestBase;

import org.junit.Test;

public class ChannelTest extends AppTestBase {

    @Test
    public void thumbnailTimesFallOnTheThreeSecondGridAfterTheDelay() {
        Channel channel = new Channel();
        assertEquals("", channel.getSpecificThumbnailUrl(1010));

        channel.SpecificThumbnailUrl = "http://thumbs/one/<unixtime>.jpg";
        channel.ThumbnailDelay = 10;
        // With a delay of 10, the times 1009 and 1010 both map to 999, and 1011 moves to the next
        // grid time, 1002.
        assertEquals("http://thumbs/one/999.jpg", channel.getSpecificThumbnailUrl(1009));
        assertEquals("http://thumbs/one/999.jpg", channel.getSpecificThumbnailUrl(1010));
        assertEquals("http://thumbs/one/1002.jpg", channel.getSpecificThumbnailUrl(1011));
    }
}
