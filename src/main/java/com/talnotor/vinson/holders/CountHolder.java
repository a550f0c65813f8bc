package com.talnotor.vinson.holders;

/**
 * Wraps one int in a public mutable field. No range is enforced.
 */
public class CountHolder {
    public int count;

    public CountHolder(int count) {
        this.count = count;
    }
}
