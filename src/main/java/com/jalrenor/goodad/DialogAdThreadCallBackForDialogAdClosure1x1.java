package com.jalrenor.goodad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * ダイアログ広告のOKボタンです。広告のリンク先をアプリの外で開いてから、キャンセルと同じく閉じます。
 */
class DialogAdThreadCallBackForDialogAdClosure1x1 extends DialogAdThreadCallBackForDialogAdClosure1x2 {
    private final String lul;

    DialogAdThreadCallBackForDialogAdClosure1x1(DialogAdCreator closure, String lul, Activity activity) {
        super(closure, activity);
        this.lul = lul;
    }

    @Override
    public void onClick(View v) {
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
