/*
 * Callback that receives an activity and an untyped result when work ends.
 */
package com.jalrenor.goodad;

import android.app.Activity;

/**
 * 処理の終了時に呼ばれるコールバックです。
 */
interface ThreadCallBack {
    void execute(Activity activity, Object object);
}
