/*
 * A stream with an ID, URL and config. The two-argument constructor builds the config from the key
 * and availability, sets every ad flag false and leaves Url null.
 */
package com.talnotor.vinson.pojo;

public class Stream {
    public int ID;
    public String Url;
    public StreamConfig ConfigValue;

    public Stream (){}

    public Stream(Availability availability, String streamKey){
        this.ConfigValue = new StreamConfig();
        this.ConfigValue.Key = streamKey;
        this.ConfigValue.availability = availability;
        this.ConfigValue.ads = new Availability();
    }
}
