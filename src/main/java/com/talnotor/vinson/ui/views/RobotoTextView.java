/*
 * Text view styled by three integer attributes of the Roboto styleable, read once in the
 * constructor and skipped in the layout editor. robotoType picks one of two cached typefaces.
 * robotoColor picks either a configured text colour or a pressed/selected colour list with a
 * button background. robotoBackground picks a background colour, a selector or an image file.
 */
package com.talnotor.vinson.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.StateSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.talnotor.vinson.app.ConfigManager;
import com.talnotor.vinson.app.TypefaceCache;
import com.talnotor.vinson.util.DrawableFactory;

import nl.sbs.sbs6.utopia.R;

/**
 * Text view whose typeface, text color, and background are chosen by integer attributes 2, 1, and
 * 0 of R.styleable.Roboto.
 */
public class RobotoTextView extends AppCompatTextView {
    public RobotoTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs, defStyle);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is passed as both the default style attribute and the default style resource.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.Roboto, defStyle, defStyle);

        if (!isInEditMode()) {
            // Type 1 selects typeface 1; any other value uses typeface 0.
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

            // Value 0, a missing attribute or an unknown number falls to the default case and uses
            // text_light.
            int color = attributes.getInt(R.styleable.Roboto_robotoColor, 0);

            switch (color) {
                case 1: {
                    setTextColor(ConfigManager.getColor("text_dark"));
                    break;
                }
                case 2: {
                    setTextColor(ConfigManager.getColor("title_bar_text"));
                    break;
                }
                case 3: {
                    setTextColor(ConfigManager.getColor("epg_head_text"));
                    break;
                }
                case 4 : {
                    // States are matched in order, so pressed wins over selected, and WILD_CARD,
                    // listed last, catches every other state: pressed or selected text uses
                    // text_light, any other text uses text_dark.
                    int[][] listStates = new int[][]{
                            new int[]{android.R.attr.state_pressed},
                            new int[]{android.R.attr.state_selected},
                            StateSet.WILD_CARD
                    };

                    int[] listColors = new int[]{
                            ConfigManager.getColor("text_light"),
                            ConfigManager.getColor("text_light"),
                            ConfigManager.getColor("text_dark"),
                    };

                    ColorStateList colorStateList = new ColorStateList(listStates, listColors);

                    this.setTextColor(colorStateList);
                    // This background is replaced by the robotoBackground switch below when that
                    // attribute is 1 to 7.
                    this.setBackground(DrawableFactory.createButtonDrawable("menu_empty_norm", "menu_empty_active", true, true));
                    break;
                }
                default: {
                    setTextColor(ConfigManager.getColor("text_light"));
                    break;
                }
            }

            // With 0, a missing attribute or an unknown value no case matches, and the background
            // from XML or the default stays.
            int background = attributes.getInt(R.styleable.Roboto_robotoBackground, 0);

            switch (background) {
                case 1: {
                    setBackground(DrawableFactory.createButtonSelector(getContext()));
                    break;
                }
                case 2: {
                    setBackgroundColor(ConfigManager.getColor("epg_item_bg"));
                    break;
                }
                case 3: {
                    setBackgroundColor(ConfigManager.getColor("epg_head_bg"));
                    break;
                }
                case 4 : {
                    setBackgroundColor(ConfigManager.getColor("overlay_background"));
                    break;
                }
                case 5 : {
                    setBackground(DrawableFactory.createWeekSelector());
                    break;
                }
                case 6 : {
                    setBackground(DrawableFactory.createTabSelector());
                    break;
                }
                case 7 : {
                    DrawableFactory.setBackgroundFromFile("time_background", this);
                    break;
                }
            }
        }

        attributes.recycle();
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
    }
}
