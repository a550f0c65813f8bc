/*
 * Groups burst images with their time range and a start position.
 */
package com.talnotor.vinson.pojo;

import java.util.List;

public class BurstImages {
    public List<BurstImage> images;
    public long startTime;
    public long endTime;
    public int startPosition;
}
