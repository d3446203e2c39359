/*
 * Robolectric tests of WallPlugin against the AMoAdSdk class on the classpath, whose calls log
 * under the tag AMoAdSdk. Each test checks that log text or the views and intents WallPlugin
 * leaves behind. The xhdpi qualifier makes one dip two pixels, which the margin test relies on.
 */
package com.amoad.amoadsdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amoad.amoadsdk.AMoAdSdkWallActivity;
import com.amoad.amoadsdk.view.APSDKAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class WallPluginTest {
    private Activity activity;

    @Before
    public void openActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Setup may log too; clearing here keeps each test's log to its own calls.
        ShadowLog.clear();
    }

    /**
     * Joins the messages logged under the SDK's tag, one per line, so tests can search them with
     * contains or a regex.
     */
    private String sdkLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AMoAdSdk")) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    @Test
    public void sendConversionReachesTheSdk() {
        WallPlugin.sendConversion(activity);
        assertTrue(sdkLog().contains("sendUUID"));
    }

    @Test
    public void showWallStartsTheWallWithTheAppKey() {
        WallPlugin.showWall(activity, "app-1");
        // The wall is expected as a started activity for AMoAdSdkWallActivity, carrying the app
        // key as the appKey extra.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AMoAdSdkWallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("app-1", intent.getStringExtra("appKey"));
    }

    @Test
    public void isFirstOnTodayOnlyTheFirstTime() {
        // The day of the last call is stored in SharedPreferences, so a second call on the same
        // day gives false.
        assertTrue(WallPlugin.isFirstOnToday(activity));
        assertFalse(WallPlugin.isFirstOnToday(activity));
    }

    @Test
    public void triggerWithoutLayoutNameIsLaidOverTheScreenAtTheMargins() {
        // With no layout name the trigger goes over the screen. At 2 px per dip, the first two
        // numbers, 10 and 20, are expected as margins of 20 and 40 px.
        WallPlugin.showTriggerForUnity("", "app-1", "trg-1", 10, 20, 100, 50, 30, 30, "fail", activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // WallPlugin's overlay is expected as the last child of the content view, holding the ad
        // view as its first child.
        FrameLayout layout = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        APSDKAdView adView = (APSDKAdView) layout.getChildAt(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adView.getLayoutParams();
        assertEquals(20, params.leftMargin);
        assertEquals(40, params.topMargin);
        // createImgTrigger logs its parameter map, so the key shows up in map form as
        // trigger_key=trg-1.
        assertTrue(sdkLog().contains("trigger_key=trg-1"));
    }

    @Test
    public void everyOtherTriggerFormHandsTheLayoutToTheSdk() {
        // Six other overloads, with and without an app key, layout name or margins. Each must
        // reach the SDK with its own trigger key, and none may add a view to the content.
        WallPlugin.showTriggerForUnity("lay", "app-1", "trg-1", 1, 2, 3, 4, 5, 6, "fail", activity);
        WallPlugin.showTriggerForUnity("app-1", "trg-2", "lay", "fail", 1, 2, activity);
        WallPlugin.showTriggerForUnity(activity, "app-1", "trg-3", 1, 2);
        WallPlugin.showTriggerForUnity(activity, "app-1", "trg-4", "lay", "web");
        WallPlugin.showTriggerForUnity(activity, "trg-5", 1, 2);
        WallPlugin.showTriggerForUnity(activity, "trg-6", "lay", "web");
        String log = sdkLog();
        for (int i = 1; i <= 6; i++) {
            assertTrue(log.contains("triggerKey=trg-" + i));
        }
        assertEquals(0, activity.<ViewGroup>findViewById(android.R.id.content).getChildCount());
    }

    @Test
    public void hideAllTriggerImageAdReachesTheSdk() {
        WallPlugin.hideAllTriggerImageAd(activity);
        assertTrue(sdkLog().contains("hideAllTriggerImageAd"));
    }

    @Test
    public void popupWallBothForms() {
        WallPlugin.startPopupForUnity(activity, "trg-1");
        WallPlugin.startPopupForUnity(activity, "app-1", "trg-2");
        // The one-key form passes a null app key, which is logged as appKey=null.
        assertTrue(sdkLog().contains("appKey=null triggerKey=trg-1"));
        assertTrue(sdkLog().contains("appKey=app-1 triggerKey=trg-2"));
    }

    @Test
    public void videoCallsAddTheEndCardListenerOnlyWhenAsked() {
        WallPlugin.initVideoAdForUnity(activity, activity, "app-1", null);
        WallPlugin.prepareAdForUnity(activity);
        WallPlugin.prepareAdDelegateForUnity(activity, null);
        WallPlugin.loadTriggerForUnity(activity, "trg-1", null);
        WallPlugin.onTriggerClickForUnity(activity, "trg-1", "cr-1", "url", "user", "secret", null, false, null);
        String log = sdkLog();
        for (String call : new String[] {"initVideoAd appKey=app-1", "prepareAd", "prepareAdDelegate",
                "loadTrigger triggerKey=trg-1", "onTriggerClick trigger=trg-1/cr-1/url"}) {
            assertTrue(call, log.contains(call));
        }
        // With the eighth argument false no landing-page listener is added; the second click, with
        // true, must add one.
        assertFalse(log.contains("addLPEventListener"));
        WallPlugin.onTriggerClickForUnity(activity, "trg-1", "cr-1", "url", "user", "secret", null, true, null);
        assertTrue(sdkLog().contains("addLPEventListener"));
    }

    @Test
    public void registeredUserIdHasMaxlengthLettersAndDigits() {
        // Letters and digits only, exactly as many as asked.
        assertTrue(WallPlugin.createRegisteredUserId(12).matches("[A-Za-z0-9]{12}"));
        WallPlugin.createRegisteredUserId(activity, 8);
        // (?s) lets .* span lines, so the id line must be the last one logged and end the log.
        assertTrue(sdkLog().matches("(?s).*createRegisteredUserId [A-Za-z0-9]{8}\n"));
    }
}
