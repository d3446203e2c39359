/*
 * Base for the GoodAd tests. Before each test it starts a MiddleServer and writes its URL and a
 * media key into the application's meta-data through Robolectric's package manager. It also routes
 * AsyncTask work to a paused executor, builds a started Activity and makes Metadata reread its
 * settings. After each test it runs queued work once more, stops the server and executor, and
 * resets the static fields of the ad classes the tests touch. The next test then starts closed,
 * with no callbacks and unknown task states. waitFor is how tests move time forward, alternating
 * the executor, the main looper and real sleeps.
 */
package com.jalrenor.goodad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.concurrent.Callable;

import middleserver.MiddleServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The host's part: the middle-server stand-in in the app's meta-data, an Activity, and waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
    MiddleServer server;
    ActivityController<Activity> controller;
    Activity activity;
    /**
     * AsyncTasks queue here until runAll, so they run only inside waitFor.
     */
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void startHost() throws Exception {
        server = new MiddleServer();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString(Metadata.MIDDLE_SERVER_URL_KEY, server.getUrl());
        metaData.putString(Metadata.MEDIA_KEY_KEY, "media-1");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // Called after the meta-data is in place so the settings come from it.
        Metadata.reloadMiddleServerSettings(activity, true);
    }

    @After
    public void stopHost() throws Exception {
        // A condition already true still runs one pass of queued tasks and main-looper messages
        // before cleanup.
        waitFor(() -> true);
        server.stop();
        executor.shutdown();
        FullScreenAdFragment.removeInstance();
        FullScreenAdFragment.closeFlg = true;
        FullScreenAd.removeCallBack();
        FullScreenAd.adCacheGettingStatus = AsyncTaskStatus.UnKnown;
        FullScreenAd.adCacheLoadingStatus = AsyncTaskStatus.UnKnown;
        FullScreenAd.nextAdOrientation = Configuration.ORIENTATION_UNDEFINED;
        FullScreenAd.noAdFlg = false;
        InterstitialWebViewClient.setCallBack(null);
        DialogAd.getInstance().alertDialog = null;
        Conversion.checkPending = false;
        ProgressDialog.hide(null);
    }

    /** Runs the background tasks and the main looper until the condition holds. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 passes with 20 ms sleeps, about ten seconds plus run time, before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            executor.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The code under test also starts plain threads; the sleep gives them time to finish
            // their HTTP calls.
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The ad's WebView, reporting its page loads as a device does. */
    WebView webView() {
        WebView webView = FullScreenAdFragment.getInstance(activity, false).webView;
        // Robolectric does not load pages, so the page-load client callbacks, such as
        // onPageFinished, are fired here by hand.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        return webView;
    }

    /** The back key on the ad: a device's WebView hands it to the view's OnKeyListener. */
    void pressBack(WebView webView) {
        // Reads View's private listener fields to call the registered OnKeyListener directly with
        // a back-key down event.
        View.OnKeyListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        listener.onKey(webView, KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    long requests(String path) {
        // Counts recorded request paths starting with the prefix; for example, two
        // /iav1/fullscreen entries mean the next ad was fetched.
        return server.getRequests().stream().filter(r -> r.startsWith(path)).count();
    }
}
