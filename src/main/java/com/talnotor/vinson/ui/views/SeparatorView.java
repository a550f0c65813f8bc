/*
 * Separator view coloured from ConfigManager according to its separatorType attribute, except in
 * the layout editor.
 */
package com.talnotor.vinson.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.talnotor.vinson.app.ConfigManager;

import nl.sbs.sbs6.utopia.R;

public class SeparatorView extends View {
    public SeparatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SeparatorView);

        if (!this.isInEditMode()) {
            int type = attributes.getInt(R.styleable.SeparatorView_separatorType, 0);
            // Type 1 uses separator_bottom; 0, a missing attribute or any other value uses
            // separator_top.
            if (type != 1) {
                this.setBackgroundColor(ConfigManager.getColor("separator_top"));
            } else {
                this.setBackgroundColor(ConfigManager.getColor("separator_bottom"));
            }
        }

        attributes.recycle();
    }
}
