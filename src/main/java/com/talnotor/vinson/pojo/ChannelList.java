/*
 * Holds a list of channels as one deserializable object.
 */
package com.talnotor.vinson.pojo;

import java.util.List;

public class ChannelList {
    public List<Channel> Channels;
}
