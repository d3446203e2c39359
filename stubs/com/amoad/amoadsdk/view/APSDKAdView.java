/*
 * Stand-in for the AMoAd SDK's ad view (outside SDK): a solid box with a word where the trigger image shows.
 */
package com.amoad.amoadsdk.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class APSDKAdView extends TextView {

    public APSDKAdView(Context context) {
        super(context);
        setText("AMoAd");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFF1565C0);
    }
}
