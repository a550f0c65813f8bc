/*
 * Names the three ad placements: before, during and after playback.
 */
package com.talnotor.vinson.pojo;

public enum AdType {
    PRE_ROLL,
    MID_ROLL,
    POST_ROLL
}
