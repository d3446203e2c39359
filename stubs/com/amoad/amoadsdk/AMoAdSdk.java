/*
 * Stand-in for the AMoAd SDK (the maker's outside ad SDK, not part of this project).
 * Only the members WallPlugin calls: each logs what it was given and returns what its caller needs.
 */
package com.amoad.amoadsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amoad.amoadsdk.common.Util;
import com.amoad.amoadsdk.video.APVideoLPEventListener;
import com.amoad.amoadsdk.video.APVideoListener;
import com.amoad.amoadsdk.video.APVideoLoadTriggerListener;
import com.amoad.amoadsdk.video.APVideoOnTriggerClickListener;
import com.amoad.amoadsdk.video.APVideoPrepareAdListener;
import com.amoad.amoadsdk.video.APVideoTrigger;
import com.amoad.amoadsdk.view.APSDKAdView;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AMoAdSdk {

    static final String TAG = "AMoAdSdk";
    private static final String ID_CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public static void sendUUID(Activity activity) {
        Log.i(TAG, "sendUUID activity=" + activity);
    }

    /** Whether this is the first call today; the last day is kept in SharedPreferences. */
    public static boolean isFirstOnToday(Activity activity) {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        SharedPreferences preferences = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        boolean first = !today.equals(preferences.getString("lastDay", null));
        preferences.edit().putString("lastDay", today).apply();
        Log.i(TAG, "isFirstOnToday " + first);
        return first;
    }

    public static APSDKAdView createImgTrigger(HashMap<String, String> paramMap, Activity activity) {
        Log.i(TAG, "createImgTrigger " + paramMap);
        // the trigger's area, given in dip
        APSDKAdView adView = new APSDKAdView(activity);
        adView.setWidth(Util.dip2Px(Integer.parseInt(paramMap.get("AdView_width_dp")), activity));
        adView.setHeight(Util.dip2Px(Integer.parseInt(paramMap.get("AdView_height_dp")), activity));
        return adView;
    }

    public static void showTriggerForUnity(String appKey, String triggerKey, String layoutName,
            String webviewName, String failImageName, int marginLeftDip, int marginTopDip,
            Activity activity) {
        Log.i(TAG, "showTriggerForUnity appKey=" + appKey + " triggerKey=" + triggerKey
                + " layoutName=" + layoutName + " webviewName=" + webviewName
                + " failImageName=" + failImageName + " margin=" + marginLeftDip + "," + marginTopDip);
    }

    public static void hideAllTriggerImageAd(Activity activity) {
        Log.i(TAG, "hideAllTriggerImageAd activity=" + activity);
    }

    public static void startPopupForUnity(Activity activity, String triggerKey) {
        startPopupForUnity(activity, null, triggerKey);
    }

    public static void startPopupForUnity(Activity activity, String appKey, String triggerKey) {
        Log.i(TAG, "startPopupForUnity appKey=" + appKey + " triggerKey=" + triggerKey);
    }

    public static void initVideoAd(Context context, String appKey, APVideoListener listener) {
        Log.i(TAG, "initVideoAd appKey=" + appKey + " listener=" + listener);
    }

    public static void prepareAd() {
        Log.i(TAG, "prepareAd");
    }

    public static void prepareAdDelegate(APVideoPrepareAdListener listener) {
        Log.i(TAG, "prepareAdDelegate listener=" + listener);
    }

    /** A random id of maxlength letters and digits. */
    public static String createRegisteredUserId(int maxlength) {
        SecureRandom random = new SecureRandom();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < maxlength; i++) {
            id.append(ID_CHARACTERS.charAt(random.nextInt(ID_CHARACTERS.length())));
        }
        Log.i(TAG, "createRegisteredUserId " + id);
        return id.toString();
    }

    public static void loadTrigger(String triggerKey, APVideoLoadTriggerListener listener) {
        Log.i(TAG, "loadTrigger triggerKey=" + triggerKey + " listener=" + listener);
    }

    public static void addLPEventListener(APVideoLPEventListener listener) {
        Log.i(TAG, "addLPEventListener listener=" + listener);
    }

    public static void onTriggerClick(Activity activity, APVideoTrigger trigger, String inAppUserId,
            String secretKey, APVideoOnTriggerClickListener listener) {
        Log.i(TAG, "onTriggerClick trigger=" + trigger + " inAppUserId=" + inAppUserId
                + " listener=" + listener);
    }
}
