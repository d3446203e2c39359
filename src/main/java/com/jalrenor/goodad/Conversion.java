/*
 * Reports this app's conversion to the middle server until a request succeeds. A
 * shared-preferences flag under CONVERSION_SENT_KEY records that success, and every later call
 * returns early on it. checkConversionOnResume builds the URL from the middle-server base and key
 * query and sends it on a fresh thread, setting the flag only when Util.getContent returns a body.
 * checkConversionPeriodically arms a one-minute main-looper timer. Its run clears checkPending,
 * tries a send and re-arms itself, so failed sends are retried until the flag is set or the
 * activity is destroyed.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * アプリのコンバージョンを中間サーバーへ送信します。
 */
class Conversion {

    static final String CONVERSION_SENT_KEY = "conversionSent";
    static final long CHECK_INTERVAL_MILLIS = 60 * 1000;

    /**
     * Static and shared by all activities: while a timer is pending, further periodic calls return
     * at once, so only one timer chain runs.
     */
    static boolean checkPending = false;

    /**
     * 中間サーバーがまだ200を返していなければ、コンバージョンを裏で送信します。
     */
    static void checkConversionOnResume(final Activity activity) {
        if (activity == null) {
            Util.log("activityがnullです。", LogType.ERROR);
            return;
        } else if (Util.getBooleanFromSharedPreferences(activity, CONVERSION_SENT_KEY)) {
            return;
        }
        final String url = Metadata.getMiddleServerBaseUrl() + "/iav1/conversion?os=android"
                + Metadata.getKeyQueryString(activity);
        new Thread(new Runnable() {
            public void run() {
                // A null body leaves the flag unset, so the next call sends again.
                if (Util.getContent(url) != null) {
                    Util.setBooleanToSharedPreferences(activity, CONVERSION_SENT_KEY, true);
                    Util.log("コンバージョンを送信しました。", LogType.INFO);
                }
            }
        }).start();
    }

    /**
     * コンバージョンが送信済みになるか、Activityが破棄されるまで、一定間隔で確認します。
     */
    static void checkConversionPeriodically(final Activity activity) {
        if (activity == null) {
            Util.log("activityがnullです。", LogType.ERROR);
            return;
        } else if (checkPending || activity.isDestroyed()
                || Util.getBooleanFromSharedPreferences(activity, CONVERSION_SENT_KEY)) {
            return;
        }
        checkPending = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                // Cleared before the recursive call so that call can arm the next timer.
                checkPending = false;
                checkConversionOnResume(activity);
                checkConversionPeriodically(activity);
            }
        }, CHECK_INTERVAL_MILLIS);
    }
}
