/*
 * Converts dp to pixels as dp times display density plus 0.5, truncated; 10dp at density 2.75
 * gives 28.
 */
package com.selroza.sdk.util;

import android.content.Context;

public class DimensionUtil {

    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
