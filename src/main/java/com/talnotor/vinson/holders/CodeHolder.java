package com.talnotor.vinson.holders;

/**
 * Wraps one int in a public mutable field. No range is enforced.
 */
public class CodeHolder {
    public int code;

    public CodeHolder(int code) {
        this.code = code;
    }
}
