/*
 * Stand-in for the AMoAd SDK's ad wall screen (outside SDK): an empty Activity that logs its appKey.
 */
package com.amoad.amoadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AMoAdSdkWallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(AMoAdSdk.TAG, "AMoAdSdkWallActivity appKey=" + getIntent().getStringExtra("appKey"));
    }
}
