/*
 * Shares one static Otto Bus built with ThreadEnforcer.ANY, so any thread may use it.
 */
package com.talnotor.vinson.holders;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
public final class BusProvider {
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);

    public static Bus getBus() {
        return bus;
    }
}
