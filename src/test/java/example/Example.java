/*
 * A runnable walkthrough that prints, in order, a dialog ad, a full-screen ad and some WallPlugin
 * calls, all against a local MiddleServer under Robolectric. It sets the meta-data as a manifest
 * would and builds one Activity. It then drives each step by hand: firing the WebView's page-load
 * callbacks, pressing buttons and the back key, and polling with its own waitFor. Unlike the
 * GoodAd tests it overrides no AsyncTask executor and checks nothing but timeouts.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.amoad.amoadsdk.unity.WallPlugin;
import com.jalrenor.goodad.FullScreenAdFragment;
import com.jalrenor.goodad.Interstitial;

import java.util.concurrent.Callable;

import middleserver.MiddleServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** An app's use of GoodAd, then a Unity game's use of WallPlugin: mvn -B test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Robolectric log lines go to standard out alongside the printed steps.
        ShadowLog.stream = System.out;
        MiddleServer server = new MiddleServer();
        // the app's manifest: <meta-data android:name="com.jalrenor.goodad.MIDDLE_SERVER_URL" .../>
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.jalrenor.goodad.MIDDLE_SERVER_URL", server.getUrl());
        metaData.putString("com.jalrenor.goodad.MEDIA_KEY", "example-media");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent result = new Intent(activity, Activity.class);

        // no full-screen ad: the dialog ad comes
        server.setNoAd(true);
        // With no full-screen ad, show with loading falls back to this dialog; ¥n marks its line
        // breaks.
        server.setDialog("GoodAd", "line 1¥nline 2", "OK", "Cancel", "http://127.0.0.1/lp");
        Interstitial.show(activity, true, result);
        // Waits until the latest alert dialog is no longer a ProgressDialog, taken to mean the
        // dialog ad has replaced the loading dialog.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog ad: " + shadowOf(dialog).getTitle());
        // Cancel closes the dialog and starts the result Intent printed next.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        System.out.println("after Cancel, result activity started: " + shadowOf(activity).getNextStartedActivity());

        // a full-screen ad
        server.setNoAd(false);
        Interstitial.show(activity, true, null);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The ad's WebView is taken as the content view's last child; pages do not really load
        // here, so the callbacks are fired by hand.
        WebView webView = (WebView) content.getChildAt(content.getChildCount() - 1);
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        // Shown means closeFlg is cleared and the WebView is visible.
        waitFor(() -> !FullScreenAdFragment.isCloseFlg() && webView.isShown());
        System.out.println("full-screen ad shown: " + webView.getOriginalUrl()
                + ", ran " + shadowOf(webView).getLastEvaluatedJavascript());
        // Four requests in all by now, the last being the next ad fetched right after showing.
        waitFor(() -> server.getRequests().size() == 4); // the next ad, fetched at once
        // back: the WebView hands the key to its OnKeyListener
        View.OnKeyListener back = ReflectionHelpers.getField(
                ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        back.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Closing hides the WebView; its URL is printed to show the page it was reset to.
        waitFor(() -> !webView.isShown());
        System.out.println("full-screen ad closed: " + webView.getOriginalUrl());
        System.out.println("middle server requests: " + server.getRequests());
        // Stopped before the WallPlugin calls, which go only to the SDK.
        server.stop();

        // a Unity game's calls
        WallPlugin.showWall(activity, "example-app");
        System.out.println("wall started: " + shadowOf(activity).getNextStartedActivity());
        // No layout name: the trigger is laid over the screen at margins of 10 and 20 dip, and the
        // idle runs posted view work before printing.
        WallPlugin.showTriggerForUnity("", "example-app", "trigger-1", 10, 20, 100, 50, 30, 30, "fail", activity);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("trigger laid over the screen: " + content.getChildAt(content.getChildCount() - 1));
        // A 16-character id of letters and digits.
        System.out.println("registered user id: " + WallPlugin.createRegisteredUserId(16));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls about 200 times, 50 ms apart, idling the main looper between checks, then fails
        // with AssertionError.
        for (int i = 0; !condition.call(); i++) {
            if (i == 200) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
