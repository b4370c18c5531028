/*
 * Converts dp to pixels: 10 dp at density 1.5 gives 15.
 */
package com.zalvono.moments.util;

import android.content.Context;

public class Utils {
    public static int dp2px(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
