/*
 * Stand-in for the AMoAd SDK's Util (outside SDK): dip to px with the display density.
 */
package com.amoad.amoadsdk.common;

import android.content.Context;

public class Util {

    public static int dip2Px(int dip, Context context) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }
}
