package com.jalrenor.goodad;

import android.app.Activity;
import android.view.View;

/**
 * ダイアログ広告のキャンセルボタンです。ダイアログを閉じて、結果のActivityへ進みます。
 */
class DialogAdThreadCallBackForDialogAdClosure1x2 implements View.OnClickListener {
    final DialogAdCreator closure;
    final Activity activity;

    DialogAdThreadCallBackForDialogAdClosure1x2(DialogAdCreator closure, Activity activity) {
        this.closure = closure;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DialogAd.getInstance().alertDialog.dismiss();
        Interstitial.controlOrientationFix(activity, false);
        Interstitial.checkResultActivity(activity);
    }
}
