/*
 * Keeps one static, non-cancelable loading dialog. show dismisses any earlier dialog first, so at
 * most one is open at a time, and hide clears the reference so a later hide does nothing.
 */
package com.jalrenor.goodad;

import android.app.Activity;

/**
 * 広告の読み込み中に表示するダイアログです。
 */
class ProgressDialog {

    private static android.app.ProgressDialog dialog = null;

    static void show(Activity activity) {
        if (activity == null) {
            Util.log("activityがnullです。", LogType.ERROR);
            return;
        }
        hide(activity);
        dialog = new android.app.ProgressDialog(activity);
        dialog.setMessage("Loading...");
        dialog.setCancelable(false);
        dialog.show();
    }

    static void hide(Activity activity) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
