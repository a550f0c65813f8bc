/*
 * Event object holding the stopped VinsonActivity in one public mutable field.
 */
package com.talnotor.vinson.holders;

import com.talnotor.vinson.ui.activities.VinsonActivity;

public class ActivityStoppedEvent {
    public VinsonActivity activity;

    public ActivityStoppedEvent(VinsonActivity activity) {
        this.activity = activity;
    }
}
