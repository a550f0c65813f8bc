package com.talnotor.vinson.holders;

import android.os.Bundle;

public class ArgsHolder {
    public Bundle args;

    /**
     * Keeps the given Bundle itself, so later changes to it show through.
     */
    public ArgsHolder(Bundle args) {
        this.args = args;
    }
}
