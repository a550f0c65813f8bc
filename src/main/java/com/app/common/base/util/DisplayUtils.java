/*
 * Converts dp to whole pixels by scaling with screen density and rounding.
 */
package com.app.common.base.util;

import android.content.Context;

public class DisplayUtils {
	
    public static int dpToPx(Context context, float dp) {
        // At density 2.0, 10 dp gives 20.5, which the cast truncates to 20.
        float scale = context.getResources().getDisplayMetrics().density;
        // Never returns less than 1 pixel.
        return (int) Math.max(1, (dp * scale + 0.5f));
    }
}
