package com.talnotor.vinson.holders;

/**
 * Wraps one string in a mutable public field. Null is accepted.
 */
public class KeyHolder {
    public String key;

    public KeyHolder(String key) {
        this.key = key;
    }
}
