/*
 * Holds one flag per user tier saying who may open an item. isContentWatchable treats the tiers as
 * nested: an anonymous user needs the anonymous flag, a free user either of the two lower flags,
 * and any other tier any of the three.
 */
package com.talnotor.vinson.pojo;

public class Availability {
    public enum MyAvailability {
        anonymous,
        free,
        premium
    };

    public boolean anonymous;
    public boolean free;
    public boolean premium;

    public boolean isContentWatchable(MyAvailability userAvailability) {
        if(userAvailability == MyAvailability.anonymous) {
            return anonymous;
        }
        else if(userAvailability == MyAvailability.free) {
            return anonymous || free;
        }
        else {
            // premium
            return anonymous || free || premium;
        }
    }
}
