/*
 * Image view that loads its image through DrawableFactory by name, from the imageName and
 * highlightedImage attributes. It does nothing in the layout editor or when imageName is absent.
 */
package com.talnotor.vinson.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.talnotor.vinson.util.DrawableFactory;

import nl.sbs.sbs6.utopia.R;

public class UtopiaImageView extends AppCompatImageView {
    public UtopiaImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UtopiaImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.UtopiaImageView, defStyle, defStyle);

        if (!this.isInEditMode()) {
            String drawableName = attributes.getString(R.styleable.UtopiaImageView_imageName);
            String highlightedName = attributes.getString(R.styleable.UtopiaImageView_highlightedImage);

            // With both names a two-state button drawable is built; with only highlightedImage
            // nothing is set.
            if (drawableName != null && highlightedName != null) {
                this.setImageDrawable(DrawableFactory.createButtonDrawable(drawableName, highlightedName, true, true));
            } else if (drawableName != null) {
                // btn_play is a special case: the is_tablet resource picks btn_play_l on tablets
                // and btn_play_s otherwise, and the suffix flags are ignored.
                if (drawableName.equals("btn_play")) {
                    if (this.getResources().getBoolean(R.bool.is_tablet)) {
                        DrawableFactory.setImageFromFile("btn_play_l", this);
                    } else {
                        DrawableFactory.setImageFromFile("btn_play_s", this);
                    }
                } else {
                    // Any other name goes through the suffix loader; both suffix flags default to
                    // false when not given.
                    DrawableFactory.setImageFromFileWithSuffix(drawableName, this, attributes.getBoolean(R.styleable.UtopiaImageView_useDensitySuffix, false), attributes.getBoolean(R.styleable.UtopiaImageView_tabletSuffix, false));
                }
            }

        }

        attributes.recycle();
    }
}
