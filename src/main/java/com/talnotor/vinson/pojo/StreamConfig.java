/*
 * Per-stream settings: viewer and ad availability, live ad VAST URLs, type, key and ad frequency.
 */
package com.talnotor.vinson.pojo;

public class StreamConfig {
    public Availability availability;
    public Availability ads;
    public String LiveAdVastURLPreRoll;
    public String LiveAdVastURLMidRoll;
    public String Type;
    public String Key;
    public int LiveAdFrequencyMinutes;
}
