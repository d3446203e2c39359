/*
 * Static entry points through which a Unity game drives the ad SDK from Java, mostly as thin
 * forwards to AMoAdSdk or AMoAdSdkTriggerImg. Most methods wrap the SDK call in
 * activity.runOnUiThread, so the SDK work happens on the UI thread and may finish after the method
 * returns. showWall, isFirstOnToday, hideAllTriggerImageAd and the one-argument
 * createRegisteredUserId run on the caller's thread instead. Video listeners are stored in static
 * fields inside the posted runnables and then handed to the SDK. Deprecated trigger overloads fill
 * missing arguments with null or zero and route into the older five-argument forms.
 */
package com.amoad.amoadsdk.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amoad.amoadsdk.AMoAdSdk;
import com.amoad.amoadsdk.AMoAdSdkTriggerImg;
import com.amoad.amoadsdk.AMoAdSdkWallActivity;
import com.amoad.amoadsdk.common.Util;
import com.amoad.amoadsdk.video.APVideoLPEventListener;
import com.amoad.amoadsdk.video.APVideoListener;
import com.amoad.amoadsdk.video.APVideoLoadTriggerListener;
import com.amoad.amoadsdk.video.APVideoOnTriggerClickListener;
import com.amoad.amoadsdk.video.APVideoPrepareAdListener;
import com.amoad.amoadsdk.video.APVideoTrigger;
import com.amoad.amoadsdk.view.APSDKAdView;

import java.util.HashMap;

public class WallPlugin {

	/**
	 * Each field holds the most recent listener of its kind for the life of the process. Every
	 * later call of the matching method replaces it, and the fields are written only from
	 * runnables on the UI thread.
	 */
	private static APVideoListener apVideoListener = null;
	private static APVideoLoadTriggerListener apVideoLoadTriggerListener = null;
	private static APVideoOnTriggerClickListener apVideoOnTriggerClickListener = null;
	private static APVideoLPEventListener apVideoLPEventListener = null;
	private static APVideoPrepareAdListener apVideoPrepareAdListener = null;

	/**
	 * 初回起動CV計測を送信する公開メソッドです。
	 * 任意のタイミングで呼び出すことが可能です。
	 * @param activity 現在のActivity
	 * */
	public static void sendConversion(final Activity activity) {
		// runOnUiThread runs the task at once when already on the UI thread and otherwise posts
		// it, so sendUUID may not have run when this method returns.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				AMoAdSdk.sendUUID(activity);
			}
		});
	}

	/**
	 * 任意のタイミングで一覧画面を表示させたい場合に呼び出せる公開メソッドです。
	 * @param activity 現在のActivity
	 * @param appKey アプリキー
	 * */
	public static void showWall(final Activity activity, final String appKey) {
		// Runs on the caller's thread with no UI-thread hop, and passes appKey to the wall
		// activity as an extra named "appKey", even when it is null.
		Intent intent = new Intent(activity, AMoAdSdkWallActivity.class);
		intent.putExtra("appKey", appKey);
		activity.startActivity(intent);
	}

	/**
	 * その日最初の表示かを判定するメソッド
	 * */
	public static boolean isFirstOnToday(final Activity activity) {
		// Returns the SDK's answer synchronously on the caller's thread.
		return AMoAdSdk.isFirstOnToday(activity);
	}

	/**
	 * トリガー画像をApp内に表示させる公開メソッドです。
	 * layoutNameが空の場合は、新しいレイアウトを追加してその上にトリガーを表示します。
	 * @param layoutName layoutのリソース名
	 * @param appKey アプリキー
	 * @param triggerKey 表示したいトリガーキー
	 * @param marginLeftDip トリガーの左マージンをdip単位で渡して下さい。
	 * @param marginTopDip　トリガーの上マージンをdip単位で渡して下さい。
	 * @param AdView_width_dp トリガーの領域の横幅をdip単位で渡して下さい。
	 * @param AdView_height_dp トリガーの領域の縦幅をdip単位で渡して下さい。
	 * @param trigger_badge_width_dp トリガーバッジの横幅をdip単位で渡して下さい。
	 * @param trigger_badge_height_dp　トリガーバッジの縦幅をdip単位で渡して下さい。
	 * @param failImageName 通信失敗時に表示する画像をリソース名で渡して下さい。
	 * @param activity Unity用トリガーを表示したいUnityActivity(Android)を渡して下さい。
	 * */

	public static void showTriggerForUnity(final String layoutName,
			final String appKey, final String triggerKey, final int marginLeftDip,
			final int marginTopDip, final int AdView_width_dp,
			final int AdView_height_dp, final int trigger_badge_width_dp,
			final int trigger_badge_height_dp, final String failImageName,
			final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null or empty layoutName picks the overlay branch. Any other name goes to
				// AMoAdSdkTriggerImg with a null webview, and the size and badge arguments are
				// ignored there.
				if (layoutName != null && !("".equals(layoutName))) {

					AMoAdSdkTriggerImg.showTriggerForUnity(appKey, triggerKey,
							layoutName, null, failImageName, marginLeftDip,
							marginTopDip, activity);

				} else {

					// Each call in this branch adds a new full-screen FrameLayout over the
					// activity's content, so repeated calls stack overlays.
					FrameLayout layout = new FrameLayout(activity);
					activity.addContentView(layout, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));

					layout.setFocusable(true);
					layout.setFocusableInTouchMode(true);

					// Every value in the map is a string, so the dip sizes are converted with
					// String.valueOf; for example, a width of 320 is stored as "320". A null
					// failImageName is stored as a null value, which HashMap permits.
					HashMap<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("ad_type", "Trigger");
					paramMap.put("app_key", appKey);
					paramMap.put("trigger_key", triggerKey);
					paramMap.put("AdView_width_dp",
							String.valueOf(AdView_width_dp));
					paramMap.put("AdView_height_dp",
							String.valueOf(AdView_height_dp));
					paramMap.put("trigger_badge_width_dp",
							String.valueOf(trigger_badge_width_dp));
					paramMap.put("trigger_badge_height_dp",
							String.valueOf(trigger_badge_height_dp));
					paramMap.put("trigger_fail_image", failImageName);

					APSDKAdView adView = AMoAdSdk.createImgTrigger(paramMap,
							activity);

					// WRAP_CONTENT sizing with only the left and top margins set, converted from
					// dip to pixels by Util.dip2Px for this activity. The view is therefore
					// positioned from the overlay's top-left corner, with zero right and bottom
					// margins.
					FrameLayout.LayoutParams adViewParam = new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

					adViewParam.setMargins(
							Util.dip2Px(marginLeftDip, activity),
							Util.dip2Px(marginTopDip, activity), 0, 0);
					// The params are attached before addView, so the FrameLayout measures the
					// trigger with these margins.
					adView.setLayoutParams(adViewParam);

					layout.addView(adView);

				}

			}
		});
	}

	/**
	 * トリガー画像をApp内に表示させる公開メソッドです。
	 * @param appKey アプリキー
	 * @param triggerKey 表示したいトリガーキー
	 * @param layoutName layoutのリソース名
	 * @param failImageName 通信失敗時に表示する画像をリソース名で渡して下さい。
	 * @param marginLeftDip トリガーの左マージンをdip単位で渡して下さい。
	 * @param marginTopDip　トリガーの上マージンをdip単位で渡して下さい。
	 * @param activity Unity用トリガーを表示したいUnityActivity(Android)を渡して下さい。
	 * */

	public static void showTriggerForUnity(final String appKey,
			final String triggerKey, final String layoutName,
			final String failImageName,
			final int marginLeftDip, final int marginTopDip,
			final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Unlike the eleven-argument overload, this one calls AMoAdSdk directly, with no
				// check on layoutName and a null webview argument.
				AMoAdSdk.showTriggerForUnity(appKey, triggerKey, layoutName,
						null, failImageName, marginLeftDip, marginTopDip,
						activity);

			}
		});
	}

	/**
	 * 非推奨:旧式のトリガー画像をApp内に表示させる公開メソッドです。
	 * @param activity Unity用トリガーを表示したいUnityActivity(Android)を渡して下さい。
	 * @param appKey アプリキー
	 * @param triggerKey 表示したいトリガーキー
	 * @param marginLeftDip トリガーの左マージンをdip単位で渡して下さい。
	 * @param marginTopDip　トリガーの上マージンをdip単位で渡して下さい。
	 * */
	@Deprecated
	public static void showTriggerForUnity(final Activity activity,
			final String appKey, final String triggerKey,
			final int marginLeftDip, final int marginTopDip) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This legacy form passes no layout, webview or fail image, and supplies only the
				// margins.
				AMoAdSdk.showTriggerForUnity(appKey, triggerKey, null, null,
						null, marginLeftDip, marginTopDip, activity);
			}
		});

	}

	@Deprecated
	public static void showTriggerForUnity(final Activity activity,
			final String appKey, final String triggerKey,
			final String layoutName, final String webviewName) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Margins are fixed at 0, 0 here and no fail image is given, so placement comes
				// from the named layout.
				AMoAdSdk.showTriggerForUnity(appKey, triggerKey, layoutName,
						webviewName, null, 0, 0, activity);
			}
		});
	}

	@Deprecated
	public static void showTriggerForUnity(final Activity activity,
			String triggerKey, final int marginLeft, final int marginTop) {
		// Fills appKey with null and delegates; the five-argument overload then performs the
		// UI-thread hop.
		showTriggerForUnity(activity, null, triggerKey, marginLeft, marginTop);
	}

	@Deprecated
	public static void showTriggerForUnity(final Activity activity,
			String triggerKey, final String layoutName, final String webviewName) {
		// Same pattern as above: appKey becomes null and the UI-thread hop happens in the
		// five-argument overload.
		showTriggerForUnity(activity, null, triggerKey, layoutName, webviewName);
	}

	/**
	 * セットしたトリガー画像広告をすべて非表示にする公開メソッドです。
	 * @param activity Unity用トリガーを表示したいUnityActivity(Android)を渡して下さい。
	 * */
	public static void hideAllTriggerImageAd(final Activity activity) {
		// Called directly on the caller's thread, without runOnUiThread.
		AMoAdSdk.hideAllTriggerImageAd(activity);
	}

	/**
	 * ポップアップ型一覧画面を表示するための公開API
	 * @param activity Unity用トリガーを表示したいUnityActivity(Android)を渡して下さい。
	 * @param triggerKey 表示するトリガーキーを指定してください。
	 */

	public static void startPopupForUnity(final Activity activity,
			final String triggerKey) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Variant without an app key; the SDK receives only the activity and triggerKey.
				AMoAdSdk.startPopupForUnity(activity, triggerKey);
			}
		});

	}

	public static void startPopupForUnity(final Activity activity,
			final String appKey, final String triggerKey) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Same as the two-argument form, but the SDK is also given appKey.
				AMoAdSdk.startPopupForUnity(activity, appKey, triggerKey);
			}
		});

	}

	/**
	 * 動画広告インターフェースを初期化する公開メソッドです。
	 * @param context 　アプリケーションコンテキスト
	 * @param apVideoListener 　動画広告インターフェースイベントを受け取るリスナーを渡して下さい。
	 * */
	public static void initVideoAdForUnity(final Context context,
			final Activity activity, final String appKey,
			final APVideoListener apVideoListener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The static field is assigned first and then passed on, so the field and the SDK
				// refer to the same listener. The activity serves only for the thread hop, and
				// initialization uses the separate context argument.
				WallPlugin.apVideoListener = apVideoListener;
				AMoAdSdk.initVideoAd(context, appKey,
						WallPlugin.apVideoListener);
			}
		});
	}

	public static void prepareAdForUnity(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Takes no listener; prepareAdDelegateForUnity is the form that reports back
				// through one.
				AMoAdSdk.prepareAd();
			}
		});
	}

	public static void prepareAdDelegateForUnity(final Activity activity,
												 final APVideoPrepareAdListener apVideoPrepareAdListener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WallPlugin.apVideoPrepareAdListener = apVideoPrepareAdListener;
				// The stored prepare listener replaces any earlier one before the SDK receives it.
				AMoAdSdk.prepareAdDelegate(WallPlugin.apVideoPrepareAdListener);
			}
		});
	}

	public static String createRegisteredUserId(final int maxlength) {
		// Returns the SDK's generated id synchronously on the caller's thread.
		return AMoAdSdk.createRegisteredUserId(maxlength);
	}

	public static void createRegisteredUserId(final Activity activity, final int maxlength) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The same SDK call as the one-argument overload, but run on the UI thread with
				// its returned id discarded.
				AMoAdSdk.createRegisteredUserId(maxlength);
			}
		});
	}

	public static void loadTriggerForUnity(final Activity activity,
			final String triggerKey,
			final APVideoLoadTriggerListener apVideoLoadTriggerListener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WallPlugin.apVideoLoadTriggerListener = apVideoLoadTriggerListener;
				// The SDK receives the listener just stored, and any previous load-trigger
				// listener is dropped from the field.
				AMoAdSdk.loadTrigger(triggerKey,
						WallPlugin.apVideoLoadTriggerListener);
			}
		});
	}

	public static void onTriggerClickForUnity(final Activity activity,
			final String triggerKey, final String tCreativeId,
			final String triggerUrl, final String inAppUserId,
			final String secretKey,
			final APVideoOnTriggerClickListener apVideoOnTriggerClickListener,
			final boolean isReceiveEndcardEventNotification,
			final APVideoLPEventListener apVideoLPEventListener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WallPlugin.apVideoOnTriggerClickListener = apVideoOnTriggerClickListener;

				// When the flag is false, the LP listener is neither stored nor registered, so the
				// field keeps whatever an earlier call left in it.
				if (isReceiveEndcardEventNotification) {
					WallPlugin.apVideoLPEventListener = apVideoLPEventListener;
					AMoAdSdk.addLPEventListener(WallPlugin.apVideoLPEventListener);
				}

				// Wraps the three trigger strings from Unity into the SDK's trigger object that
				// onTriggerClick expects.
				APVideoTrigger apVideoTrigger = new APVideoTrigger(triggerKey,
						tCreativeId, triggerUrl);

				// インターフェースのトリガータップ処理

				AMoAdSdk.onTriggerClick(activity, apVideoTrigger, inAppUserId,
						secretKey, WallPlugin.apVideoOnTriggerClickListener);
			}
		});

	}

}
