/*
 * Stand-in for the AMoAd SDK's ad view (outside SDK): a plain View.
 */
package com.amoad.amoadsdk.view;

import android.content.Context;
import android.view.View;

public class APSDKAdView extends View {

    public APSDKAdView(Context context) {
        super(context);
    }
}
