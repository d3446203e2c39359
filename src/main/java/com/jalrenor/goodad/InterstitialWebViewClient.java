/*
 * WebViewClient for the full-screen ad page, with three jobs: a one-shot hook on page load,
 * sending link taps out of the app, and running script in the ad's WebView. setCallBack stores a
 * single static ThreadCallBack, and a later call replaces one that has not run. onPageFinished
 * runs and clears it on the first finished load of a page other than FullScreenAd.BLANK_PAGE whose
 * view context resolves to an Activity. It passes FullScreenAd.isDisplayable as the object.
 * executeJs looks up the activity's FullScreenAdFragment and evaluates the script in its webView.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * フルスクリーン広告のWebViewClientです。
 */
class InterstitialWebViewClient extends WebViewClient {

    private static ThreadCallBack callback = null;

    /**
     * 次にabout:blank以外のページの読み込みが終わった時に、一度だけ実行するコールバックを登録します。
     */
    static void setCallBack(ThreadCallBack callback) {
        InterstitialWebViewClient.callback = callback;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Util.log("ページの読み込み完了:" + url, LogType.DEBUG);
        Activity activity = Util.castActivity(view.getContext());
        if (callback != null && activity != null && !FullScreenAd.BLANK_PAGE.equals(url)) {
            // Cleared before execute, so a callback that registers a new one keeps it, and the
            // next page load does not rerun the old one.
            ThreadCallBack pending = callback;
            callback = null;
            pending.execute(activity, FullScreenAd.isDisplayable(activity));
        }
    }

    /**
     * 広告内のリンクはアプリの外で開きます。
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Util.log("リンクを外部で開きます:" + url, LogType.INFO);
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Util.log("リンクを開けるアプリがありません:" + url, LogType.WARN, e);
        }
        // true in both branches: the WebView never loads the link itself, even when no app can
        // open it.
        return true;
    }

    static void executeJs(Activity activity, String script) {
        FullScreenAdFragment fragment = FullScreenAdFragment.getInstance(activity, false);
        if (fragment == null || fragment.webView == null) {
            Util.log("WebViewがnullです。", LogType.ERROR);
            return;
        }
        // No result callback, so the script's return value is dropped.
        fragment.webView.evaluateJavascript(script, null);
    }
}
