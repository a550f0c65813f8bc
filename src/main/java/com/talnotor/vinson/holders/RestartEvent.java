/*
 * Carries a Bundle of arguments in one public mutable field.
 */
package com.talnotor.vinson.holders;

import android.os.Bundle;

public class RestartEvent {
    public Bundle args;

    public RestartEvent(Bundle args) {
        this.args = args;
    }
}
