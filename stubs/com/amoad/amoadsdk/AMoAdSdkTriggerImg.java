/*
 * Stand-in for the AMoAd SDK's trigger image (outside SDK): logs what it was given.
 */
package com.amoad.amoadsdk;

import android.app.Activity;
import android.util.Log;

public class AMoAdSdkTriggerImg {

    public static void showTriggerForUnity(String appKey, String triggerKey, String layoutName,
            String webviewName, String failImageName, int marginLeftDip, int marginTopDip,
            Activity activity) {
        Log.i(AMoAdSdk.TAG, "AMoAdSdkTriggerImg.showTriggerForUnity appKey=" + appKey
                + " triggerKey=" + triggerKey + " layoutName=" + layoutName
                + " failImageName=" + failImageName + " margin=" + marginLeftDip + "," + marginTopDip);
    }
}
