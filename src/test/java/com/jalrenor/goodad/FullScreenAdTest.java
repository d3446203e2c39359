/*
 * Tests of Interstitial's full-screen ad path: showing with or without loading, and closing by
 * back key, focus loss or leaving the app. They also cover when the result Intent starts,
 * conversion retries, and the values the page reports into the next request. Tests drive pages
 * with webView(), which fires the load callbacks, and move background work and the main looper
 * with waitFor.
 */
package com.jalrenor.goodad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.time.Duration;

import middleserver.MiddleServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FullScreenAdTest extends AdTestBase {

    /**
     * Shows, fires the page-load callbacks, then waits for isAdShowing; returns the ad's WebView.
     */
    private WebView showAd(boolean loading, Intent result) throws Exception {
        Interstitial.show(activity, loading, result);
        WebView webView = webView();
        waitFor(() -> Interstitial.isAdShowing(activity));
        return webView;
    }

    @Test
    public void showWithLoadingShowsTheAdAndFetchesTheNext() throws Exception {
        // closeFlg is true while no ad is up and false while one is.
        assertTrue(FullScreenAdFragment.isCloseFlg());
        WebView webView = showAd(true, null);
        assertFalse(FullScreenAdFragment.isCloseFlg());
        assertEquals("start();", shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(webView.getOriginalUrl().startsWith("file://"));
        waitFor(() -> requests("/iav1/fullscreen") == 2);
    }

    @Test
    public void showWithoutLoadingPreparesThenShowsAtOnce() throws Exception {
        // The first call without loading only prepares: the page loads but the ad stays hidden.
        Interstitial.show(activity, false, null);
        WebView webView = webView();
        waitFor(() -> webView.getOriginalUrl() != null);
        assertFalse(Interstitial.isAdShowing(activity));
        // A second call finds the ad ready and shows it at once, with no new fullscreen request.
        Interstitial.show(activity, false, null);
        assertTrue(Interstitial.isAdShowing(activity));
        assertEquals(1, requests("/iav1/fullscreen"));
    }

    @Test
    public void backClosesTheAdAndTheNextAdIsVisibleAgain() throws Exception {
        WebView webView = showAd(true, null);
        // Portrait is held while the ad shows; back closes it, blanks the page and releases the
        // orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        pressBack(webView);
        assertFalse(Interstitial.isAdShowing(activity));
        assertEquals(FullScreenAd.BLANK_PAGE, webView.getOriginalUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // The same WebView must become visible again for the next ad.
        showAd(true, null);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void focusLostClosesTheAdAndStartsTheResultOnce() throws Exception {
        Intent result = new Intent(activity, Activity.class);
        WebView webView = showAd(true, result);
        // The result is held back while the ad shows.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Losing focus closes the ad and starts the result once; destroying the activity
        // afterwards must not start it again.
        shadowOf(webView).setViewFocus(false);
        assertFalse(Interstitial.isAdShowing(activity));
        assertEquals(result, shadowOf(activity).getNextStartedActivity());
        controller.pause().stop().destroy();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resultStartsWhenNothingIsReadyOrTheAdCannotLoad() throws Exception {
        Intent result = new Intent(activity, Activity.class);
        // Nothing prepared and no loading: the result starts at once and no ad is requested.
        Interstitial.show(activity, false, result);
        assertEquals(result, shadowOf(activity).getNextStartedActivity());
        assertEquals(0, requests("/iav1/fullscreen"));

        // With the server down, show with loading gets no ad and falls back to the result.
        server.stop();
        Interstitial.show(activity, true, result);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(result, shadowOf(activity).getNextStartedActivity());
        assertFalse(Interstitial.isAdShowing(activity));
    }

    @Test
    public void resultStartsWhenTheAdCannotLoadInThisActivitysWebView() throws Exception {
        // The ad is prepared in the first activity's WebView but shown in another activity. There
        // it cannot load, so show must still start the result and close the latest dialog.
        Interstitial.show(activity, false, null);
        WebView webView = webView();
        waitFor(() -> webView.getOriginalUrl() != null);
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        Intent result = new Intent(next, Activity.class);
        Interstitial.show(next, true, result);
        waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tappedLinkOpensOutsideAndTheAdClosesOnReturn() throws Exception {
        WebView webView = showAd(true, null);
        String landing = server.getUrl() + "/lp?screenId=2";
        // Links return true and open outside the app as ACTION_VIEW; a link no app can open is
        // still taken over rather than loaded in the ad.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, landing));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(landing, opened.getDataString());
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "market://details?id=app"));

        // Leaving the app sets closeFlg. On return the WebView is hidden and blank, and the resume
        // sends the conversion once.
        controller.pause().stop();
        assertTrue(FullScreenAdFragment.isCloseFlg());
        controller.restart().start().resume();
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(FullScreenAd.BLANK_PAGE, webView.getOriginalUrl());
        waitFor(() -> server.getConversionCount() == 1);
    }

    @Test
    public void conversionIsSentUntilTheServerAnswersOnce() throws Exception {
        // A stopped server's URL refuses connections, so the first send fails and the periodic
        // timer is armed.
        MiddleServer down = new MiddleServer();
        down.stop();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString(Metadata.MIDDLE_SERVER_URL_KEY, down.getUrl());
        Metadata.reloadMiddleServerSettings(activity, true);
        Conversion.checkConversionOnResume(activity);
        Conversion.checkConversionPeriodically(activity);

        // Points the meta-data at the live server, then advances the main looper one interval so
        // the timer fires and sends.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString(Metadata.MIDDLE_SERVER_URL_KEY, server.getUrl());
        Metadata.reloadMiddleServerSettings(activity, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Conversion.CHECK_INTERVAL_MILLIS));
        waitFor(() -> Util.getBooleanFromSharedPreferences(activity, Conversion.CONVERSION_SENT_KEY));

        // With the flag set both calls return early, so another interval sends nothing more.
        Conversion.checkConversionOnResume(activity);
        Conversion.checkConversionPeriodically(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Conversion.CHECK_INTERVAL_MILLIS));
        assertEquals(1, server.getConversionCount());
    }

    @Test
    public void dfpUuidAndShowCountComeBackInTheNextRequest() throws Exception {
        WebView webView = showAd(true, null);
        // The page reports its id through a JavaScript alert; the next fullscreen request must
        // carry it as dfpUuid with showCount=1.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, webView.getOriginalUrl(), "uuid-7",
                new JsResult(result -> { }));
        waitFor(() -> requests("/iav1/fullscreen") == 2);
        assertTrue(server.getRequests().get(1).contains("mediaKey=media-1&dfpUuid=uuid-7&showCount=1"));
    }
}
