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
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

public class DialogAdTest extends AdTestBase {
    private Intent result;

    @Before
    public void noFullScreenAd() {
        server.setNoAd(true);
        result = new Intent(activity, Activity.class);
    }

    private AlertDialog showDialog() throws Exception {
        server.setDialog("今日のおすすめ", "1行目¥n2行目", "見る", "閉じる", "http://127.0.0.1/lp?id=5&m=a");
        Interstitial.show(activity, true, result);
        waitFor(() -> Interstitial.isAdShowing(activity));
        return DialogAd.getInstance().alertDialog;
    }

    @Test
    public void okOpensTheLandingPageThenTheResult() throws Exception {
        AlertDialog dialog = showDialog();
        assertEquals("今日のおすすめ", shadowOf(dialog).getTitle().toString());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertEquals("1行目" + System.lineSeparator() + "2行目" + System.lineSeparator(), message);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(result, shadowOf(activity).getNextStartedActivity());
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("http://127.0.0.1/lp?id=5&m=a", landing.getDataString());
    }

    @Test
    public void cancelGoesOnToTheResult() throws Exception {
        AlertDialog dialog = showDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(result, shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noDialogAdGoesStraightToTheResult() throws Exception {
        Interstitial.show(activity, true, result);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(result, shadowOf(activity).getNextStartedActivity());
        assertNull(DialogAd.getInstance().alertDialog);
        assertTrue(server.getRequests().get(1).startsWith("/iav1/dialog?os=android&mediaKey=media-1"));
    }
}
