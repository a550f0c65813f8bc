package com.talnotor.vinson.holders;

/**
 * One instance is created at class load and shared by every getBus caller.
 */
public final class BusProvider {
    private static final com.c.a.b bus = new com.c.a.b(com.c.a.i.a);

    public static com.c.a.b getBus() {
        return bus;
    }
}
