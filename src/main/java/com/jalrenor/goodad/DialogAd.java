/*
 * Fetches a dialog ad from the middle server on a background thread and builds it on the UI
 * thread. show stores the raw reply in the singleton's queryStr, which is null on failure, and
 * then calls ThreadCallBackForDialogAd. That callback's execute ignores its object argument and
 * posts a DialogAdCreator to the UI thread, so the reply reaches the UI side only through the
 * singleton.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * フルスクリーン広告が無い時に表示するダイアログ広告です。
 */
class DialogAd {

    private static DialogAd instance = null;

    /** 中間サーバーの応答(タブ区切りのkey=value)。取得に失敗した場合はnull */
    String queryStr = null;
    AlertDialog alertDialog = null;

    /**
     * synchronized so the background thread in show and the UI thread share one instance.
     */
    static synchronized DialogAd getInstance() {
        if (instance == null) {
            instance = new DialogAd();
        }
        return instance;
    }

    /**
     * ダイアログ広告を中間サーバーから裏で取得し、UIスレッドで表示します。
     */
    static void show(final Activity activity) {
        if (activity == null) {
            Util.log("activityがnullです。", LogType.ERROR);
            return;
        }
        final String url = Metadata.getMiddleServerBaseUrl() + "/iav1/dialog?os=android"
                + Metadata.getKeyQueryString(activity);
        new Thread(new Runnable() {
            public void run() {
                Util.log("ダイアログ広告の取得:Start.", LogType.DEBUG);
                getInstance().queryStr = Util.getContent(url);
                new ThreadCallBackForDialogAd().execute(activity, getInstance().queryStr);
            }
        }).start();
    }

    /**
     * ダイアログ広告の取得後に、UIスレッドでダイアログを生成します。
     */
    static class ThreadCallBackForDialogAd implements ThreadCallBack {
        public void execute(Activity activity, Object object) {
            activity.runOnUiThread(new DialogAdCreator(this, activity));
        }
    }
}
