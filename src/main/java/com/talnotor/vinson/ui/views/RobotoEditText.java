/*
 * Edit text that, outside the layout editor, takes its typeface from the robotoType attribute and
 * applies a factory-made background and the configured dark text colour.
 */
package com.talnotor.vinson.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.app.TypefaceCache;
import com.talnotor.vinson.util.DrawableFactory;

import nl.sbs.sbs6.utopia.R;

public class RobotoEditText extends AppCompatEditText {
    public RobotoEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RobotoEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.Roboto);

        // Skipped in the layout editor; attributes is still recycled below.
        if (!isInEditMode()) {
            // Type 1 selects typeface 1; 0, a missing attribute or any other value falls back to
            // typeface 0.
            int type = attributes.getInt(R.styleable.Roboto_robotoType, 0);

            switch (type) {
                case 1: {
                    setTypeface(TypefaceCache.getInstance().getTypeface(1));
                    break;
                }
                default: {
                    setTypeface(TypefaceCache.getInstance().getTypeface(0));
                    break;
                }
            }

            // These replace any background or text colour set in XML, since they run after the
            // superclass constructor.
            setBackground(DrawableFactory.createEditTextBackground());

            setTextColor(ConfigManager.getColor("text_dark"));
        }

        attributes.recycle();
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
    }
}
