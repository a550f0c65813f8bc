/*
 * Describes one channel: its numeric id, name, source, stream key, thumbnail URL, type, function
 * and availability.
 */
package com.talnotor.vinson.pojo.utopia;

import com.talnotor.vinson.pojo.Availability;

public class UtopiaChannel
{
    public int id;
    public String name;
    public String source;
    public String streamKey;
    public String thumbUrl;
    public String type;
    public String function;
    public Availability availability;
}
