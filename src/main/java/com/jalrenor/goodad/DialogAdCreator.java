/*
 * Turns the tab-separated result string held by the DialogAd singleton into a non-cancelable
 * AlertDialog ad. When the string is missing, reports no ad, or has no body, it goes to the result
 * activity instead. run stores the dialog back on the singleton, counts the impression and wires
 * two button listeners. Both listeners dismiss that stored dialog, release the orientation lock
 * taken before showing, and hand control to Interstitial.checkResultActivity; the OK listener
 * first opens the ad's link.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;

class DialogAdCreator implements Runnable {
    final DialogAd.ThreadCallBackForDialogAd threadCallBack;
    private final Activity activity;
    DialogAdCreator(DialogAd.ThreadCallBackForDialogAd threadCallBack, Activity activity) {
        this.threadCallBack = threadCallBack;
        this.activity = activity;
    }
    @Override
    public void run() {
        // A missing result moves on to the result activity, whereas an ad already on screen stops
        // the method without calling checkResultActivity.
        if (DialogAd.getInstance().queryStr ==  null) {
            Util.log("結果の取得が異常です。", LogType.ERROR);
            Interstitial.checkResultActivity(activity);
            return;
        } else if (Interstitial.isAdShowing(activity)) {
            Util.log("広告を表示中のため、ダイアログ広告の処理を中断しました。", LogType.WARN);
            return;
        }
        HashMap<String, String> queryHashMap =
                Util.getQueryHashMap(DialogAd.getInstance().queryStr, "\t");
        String enableStr = queryHashMap.get("success");
        // Only the exact string "false" aborts; a missing or any other success value goes on to
        // build the dialog.
        if ("false".equals(enableStr)) {
            Util.log("表示できるダイアログ広告が無いため、ダイアログ表示の処理を中断しました。", LogType.INFO);
            Interstitial.checkResultActivity(activity);
            return;
        }
        Util.log("Dialog広告の生成:Start.", LogType.DEBUG);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        // Not cancelable, so the back key cannot close it and only the two buttons end the dialog.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(queryHashMap.get("title"));
        String body = queryHashMap.get("body");
        Metadata.setDfpUuid(activity, queryHashMap.get("dfpUuid"));
        if (body != null) {
            // line breaks in the body are written as "¥n"
            String[] ary = body.split("\u00a5n");
            // Each segment is followed by a line separator, so a body of two segments A and B
            // becomes A, separator, B, separator; split also drops trailing empty segments.
            body = "";
            for (String line : ary) {
                body += (line
                        + System.getProperty("line.separator"));
            }
            // Orientation is locked before the dialog appears; CancelButtonListener unlocks it
            // again.
            Interstitial.controlOrientationFix(activity, true);
            final String lul = queryHashMap.get("lul");
            alertDialogBuilder.setMessage(body);
            // Null listeners here only create the buttons. The real listeners are attached after
            // show, because getButton returns the buttons only once the dialog is shown. Replacing
            // a button's OnClickListener also removes its automatic dismissal, which is why
            // CancelButtonListener dismisses explicitly.
            alertDialogBuilder.setPositiveButton(queryHashMap.get("okBtn"), null);
            alertDialogBuilder.setNegativeButton(queryHashMap.get("cancelBtn"), null);
            // Kept on the singleton so the listeners dismiss this same instance.
            DialogAd.getInstance().alertDialog = alertDialogBuilder.create();
            AlertDialog alertDialog = DialogAd.getInstance().alertDialog;
            alertDialog.show();
            Metadata.addShowCount(activity);

            Button buttonOK = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            buttonOK.setOnClickListener(new OkButtonListener(this, lul, activity));

            Button buttonNG = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            buttonNG.setOnClickListener(new CancelButtonListener(this, activity));
            Metadata.reloadMiddleServerSettings(activity, true);
            Util.log("Dialog広告の生成:End.", LogType.DEBUG);
        } else {
            Util.log("サーバーから受け取った文字列が異常です。", LogType.WARN);
            Interstitial.checkResultActivity(activity);
        }
    }

    /**
     * ダイアログ広告のキャンセルボタンです。ダイアログを閉じて、結果のActivityへ進みます。
     */
    static class CancelButtonListener implements View.OnClickListener {
        final DialogAdCreator creator;
        final Activity activity;

        CancelButtonListener(DialogAdCreator creator, Activity activity) {
            this.creator = creator;
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            DialogAd.getInstance().alertDialog.dismiss();
            Interstitial.controlOrientationFix(activity, false);
            Interstitial.checkResultActivity(activity);
        }
    }

    /**
     * ダイアログ広告のOKボタンです。広告のリンク先をアプリの外で開いてから、キャンセルと同じく閉じます。
     */
    static class OkButtonListener extends CancelButtonListener {
        private final String lul;

        OkButtonListener(DialogAdCreator creator, String lul, Activity activity) {
            super(creator, activity);
            this.lul = lul;
        }

        @Override
        public void onClick(View v) {
            // A null or empty link skips opening and just closes. If no app handles the URI, the
            // failure is logged and the dialog still closes.
            if (lul != null && lul.length() > 0) {
                Util.log("ダイアログ広告のリンク先を開きます:" + lul, LogType.INFO);
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lul)));
                } catch (ActivityNotFoundException e) {
                    Util.log("リンク先を開けるアプリがありません:" + lul, LogType.WARN, e);
                }
            }
            super.onClick(v);
        }
    }
}
