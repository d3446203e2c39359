/*
 * Shows a full-screen ad for an activity and, once the ad ends, can start a follow-up activity
 * that the caller passed in. show loads the manifest settings, records the follow-up intent for
 * that activity and hands off to FullScreenAd; checkResultActivity later starts the recorded
 * intent and drops it. Two weak maps keyed by Activity hold this per-activity state.
 * controlOrientationFix uses the second map to remember which orientation to restore after it
 * locks the screen.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import java.util.WeakHashMap;

/**
 * GoodAdの公開APIです。
 */
public class Interstitial {

    /**
     * Weak keys let an entry disappear when its activity is garbage collected. A null intent is
     * stored as well, and hasResultActivity treats it as no follow-up.
     */
    private static final WeakHashMap<Activity, Intent> resultIntents =
            new WeakHashMap<Activity, Intent>();
    private static final WeakHashMap<Activity, Integer> requestedOrientations =
            new WeakHashMap<Activity, Integer>();

    /**
     * フルスクリーン広告を表示します。
     * @param activity 現在のActivity
     * @param loading 広告の準備ができていない場合に、読み込みを待って表示するかどうか
     * @param resultIntent 広告の後に表示するActivityのIntent(nullも可)
     */
    public static void show(Activity activity, boolean loading, Intent resultIntent) {
        if (activity == null) {
            Util.log("activityがnullです。", LogType.ERROR);
            return;
        }
        Metadata.reloadMiddleServerSettings(activity, false);
        // Put replaces any intent left by an earlier show call for the same activity.
        resultIntents.put(activity, resultIntent);
        FullScreenAd.show(activity, loading);
    }

    static boolean hasResultActivity(Activity activity) {
        return activity != null && resultIntents.get(activity) != null;
    }

    /**
     * 広告の後に表示するActivityがあれば、一度だけ開始します。
     */
    static void checkResultActivity(Activity activity) {
        if (activity == null) {
            Util.log("activityがnullです。", LogType.ERROR);
            return;
        }
        // Removing the intent instead of only reading it means it starts at most once per show
        // call.
        Intent intent = resultIntents.remove(activity);
        if (intent != null) {
            Util.log("結果のActivityを開始します。", LogType.INFO);
            activity.startActivity(intent);
        }
    }

    /**
     * フルスクリーン広告かダイアログ広告を表示中かどうかを返します。
     */
    static boolean isAdShowing(Activity activity) {
        DialogAd dialogAd = DialogAd.getInstance();
        return FullScreenAd.isAdShowing(activity)
                || (dialogAd.alertDialog != null && dialogAd.alertDialog.isShowing());
    }

    /**
     * 画面の向きを現在の向きに固定(fix = true)、または元に戻します(fix = false)。
     */
    static void controlOrientationFix(Activity activity, boolean fix) {
        if (activity == null) {
            Util.log("activityがnullです。", LogType.ERROR);
        } else if (fix) {
            // Only the first fix call saves the original value; a repeat call would otherwise save
            // the already locked value, and unfixing could not restore the original. Example:
            // unspecified is saved and portrait is set, a second fix keeps unspecified, and unfix
            // restores unspecified.
            if (!requestedOrientations.containsKey(activity)) {
                requestedOrientations.put(activity, activity.getRequestedOrientation());
            }
            activity.setRequestedOrientation(
                    getOrientation(activity, true) == Configuration.ORIENTATION_LANDSCAPE
                            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (requestedOrientations.containsKey(activity)) {
            activity.setRequestedOrientation(requestedOrientations.remove(activity));
        }
    }

    /**
     * 現在の画面の向き(Configuration.ORIENTATION_*)を返します。
     * @param current 現在の構成から取得する
     */
    static int getOrientation(Activity activity, boolean current) {
        if (activity == null) {
            Util.log("activityがnullです。", LogType.ERROR);
            return Configuration.ORIENTATION_UNDEFINED;
        }
        return activity.getResources().getConfiguration().orientation;
    }
}
