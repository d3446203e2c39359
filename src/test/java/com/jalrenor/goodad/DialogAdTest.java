/*
 * Tests of the dialog ad shown when the middle server has no full-screen ad. Interstitial.show
 * with loading falls back to the dialog, and OK, Cancel and a missing dialog each end by starting
 * the result Intent. The last two tests check that a no-ad turn does not block later preparing,
 * and that showing right after preparing still reaches the result.
 */
package com.jalrenor.goodad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DialogAdTest extends AdTestBase {
    private Intent result;

    @Before
    public void noFullScreenAd() {
        // Every test here starts with no full-screen ad; result is the Intent expected to start
        // afterwards.
        server.setNoAd(true);
        result = new Intent(activity, Activity.class);
    }

    private AlertDialog showDialog(String lul) throws Exception {
        // The message marks line breaks with ¥n, which the test expects as line separators,
        // including one after the last line.
        server.setDialog("今日のおすすめ", "1行目¥n2行目", "見る", "閉じる", lul);
        Interstitial.show(activity, true, result);
        // The dialog is fetched on a background thread; waitFor runs threads and the looper until
        // it shows.
        waitFor(() -> Interstitial.isAdShowing(activity));
        return DialogAd.getInstance().alertDialog;
    }

    @Test
    public void okOpensTheLandingPageThenTheResult() throws Exception {
        AlertDialog dialog = showDialog("http://127.0.0.1/lp?id=5&m=a");
        assertEquals("今日のおすすめ", shadowOf(dialog).getTitle().toString());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertEquals("1行目" + System.lineSeparator() + "2行目" + System.lineSeparator(), message);
        // The screen is held in portrait while the dialog shows and released on OK.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // OK starts the result first, then the landing page as an ACTION_VIEW intent with the URL
        // unchanged, query included.
        assertEquals(result, shadowOf(activity).getNextStartedActivity());
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("http://127.0.0.1/lp?id=5&m=a", landing.getDataString());
    }

    @Test
    public void okWithALinkNoAppOpensStillClosesAndGoesOn() throws Exception {
        AlertDialog dialog = showDialog("market://details?id=app");
        // Robolectric now throws ActivityNotFoundException for the market link, which nothing
        // handles; the dialog must still close and the result still start.
        shadowOf(activity.getApplication()).checkActivities(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(result, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelGoesOnToTheResult() throws Exception {
        AlertDialog dialog = showDialog("http://127.0.0.1/lp?id=5&m=a");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(result, shadowOf(activity).getNextStartedActivity());
        // Cancel starts only the result, with no landing page.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noDialogAdGoesStraightToTheResult() throws Exception {
        // No dialog configured: show goes straight to the result and no dialog is kept.
        Interstitial.show(activity, true, result);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(result, shadowOf(activity).getNextStartedActivity());
        assertNull(DialogAd.getInstance().alertDialog);
        // The second request seen is the dialog fetch, carrying the media key from the meta-data.
        assertTrue(server.getRequests().get(1).startsWith("/iav1/dialog?os=android&mediaKey=media-1"));

        // The no-ad turn must not stop a later prepare: show without loading loads the page but
        // does not show it.
        server.setNoAd(false);
        Interstitial.show(activity, false, null);
        WebView webView = webView();
        waitFor(() -> webView.getOriginalUrl() != null);
        assertFalse(Interstitial.isAdShowing(activity));
    }

    @Test
    public void showWithLoadingRightAfterPreparingStillGoesOn() throws Exception {
        // Preparing and then showing at once with loading, while no ad exists, must still start
        // the result and leave the latest dialog closed.
        Interstitial.show(activity, false, null);
        Interstitial.show(activity, true, result);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
