/*
 * Manages one shared fragment whose view is a full-screen WebView for showing a full-screen ad.
 * The fragment is added hidden to the activity's content view, made visible to show the ad, hidden
 * again, and then removed. The static field self holds the shared instance between calls:
 * getInstance creates it on demand, addFragment, onCreateView and onResume set it, and
 * onDestroyView clears it. The static closeFlg records whether the ad counts as closed;
 * addFragment clears it, while onStop and any failed fragment transaction set it. Each static
 * helper checks for a null activity and does its fragment work inside runOnUiThread.
 */
package com.jalrenor.goodad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class FullScreenAdFragment extends Fragment {
	/**
	 * Shared instance, null until getInstance creates it or a lifecycle callback or addFragment
	 * assigns it.
	 */
	private static FullScreenAdFragment self = null;
	WebView webView = null;
	static final String BLANK_PAGE = "about:blank";
	private static final String IDENTIFICAL_TAG_PRE_CODE = "goodAdFullScreenAdFragment";
	/**
	 * Starts true, so the ad counts as closed until addFragment commits successfully.
	 */
	static boolean closeFlg = true;


	/**
	 * フルスクリーン広告が閉じられた状態かを確認します．
	 * @return 閉じられた状態の場合にTrueが返ります.
	 */
	public static boolean isCloseFlg() {
		return closeFlg;
	}

	/**
	 * FullScreenAdFragmentのインスタンスを取得します．
	 * @param orCreate 存在しない場合に生成するかどうか
	 */
	static FullScreenAdFragment getInstance(final Activity activity, boolean orCreate) {
		FullScreenAdFragment fragment = null;
		// With orCreate false and no instance, null is returned, and hide depends on that; with
		// orCreate true the result is never null.
		if(orCreate || self != null) {
			if(self == null) {
				self = new FullScreenAdFragment();
				Util.log("FullScreenAdFragmentの生成", LogType.FRAGMENT);
			} else {
				Util.log("FullScreenAdFragment、Fragmentを使いまわす", LogType.FRAGMENT);
			}
			fragment = self;
		}

		return fragment;
	}

	/**
	 * FullScreenAdFragmentのインスタンスを取得します．（FullScreenAdFragmentが存在しない場合は生成します。）
	 */
	static FullScreenAdFragment getInstance(final Activity activity) {
		return getInstance(activity, true);
	}

	/**
	 * FullScreenAdFragmentを一意に特定するタグを取得します
	 */
	static String getFragmentTag(final Activity activity) {
		String tag = "";
		if(activity == null) {
			Util.log("activityがnullです。", LogType.ERROR);
		} else {
			// Each activity instance gets its own tag, e.g. hashCode 12345 gives
			// "goodAdFullScreenAdFragment12345", so findFragmentByTag only finds the fragment
			// added to this activity.
			tag = IDENTIFICAL_TAG_PRE_CODE + activity.hashCode();
		}
		return tag;
	}

	/**
	 * FullScreenAdFragmentをcontentに追加します．
	 */
	static void addFragment(final Activity activity) {
		if(activity == null) {
			Util.log("activityがnullです。", LogType.ERROR);
		} else {
			final String tag = FullScreenAdFragment.getFragmentTag(activity);
			final FragmentManager fm = activity.getFragmentManager();
			FullScreenAdFragment fragment = (FullScreenAdFragment) fm.findFragmentByTag(tag);
			Util.log("addFragmentの実行:" + (fragment == null), LogType.FRAGMENT);
			// A fragment already registered under this activity's tag is adopted as self and no
			// transaction runs, so closeFlg keeps its current value.
			if(fragment != null) {
				FullScreenAdFragment.self = fragment;
				Util.log("fragment.isAdded = " + fragment.isAdded(), LogType.FRAGMENT);
			} else {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Util.log("FullScreenAdFragmentのcontentへの追加:Start.", LogType.DEBUG);
						try {
							FragmentTransaction ft = fm.beginTransaction();
							final FullScreenAdFragment fragment = FullScreenAdFragment.getInstance(activity);
							// An instance that isAdded is not added again; only the hide below
							// applies to it.
							if(!fragment.isAdded())
								ft.add(android.R.id.content, fragment, tag);
							// この時点ではまだ不可視状態とする
							ft.hide(fragment);
							ft.commit();
							// closeFlg is cleared only when commit did not throw;
							// executePendingTransactions then runs the add at once, so
							// onCreateView builds the WebView before show reads getView.
							closeFlg = false;
							fm.executePendingTransactions();
						} catch (Exception e) {
							closeFlg = true;
							Util.log("Fragment処理中(addFragment)に問題発生.Fragment処理回避.Exception#getMessage="
									+ e.getMessage(), LogType.WARN, e);
						}
						Util.log("FullScreenAdFragmentの追加:End.", LogType.DEBUG);
					}
				});
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		Util.log("onAttach", LogType.FRAGMENT);
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.log("onCreate", LogType.FRAGMENT);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Util.log("onActivityCreated", LogType.FRAGMENT);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		Util.log("onStart", LogType.FRAGMENT);
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// self is null here when onDestroyView cleared it or no assignment ran, so the resumed
		// fragment becomes the shared instance again.
		if(self == null) {
			Util.log("Fragmentの付け直しを行いました。", LogType.FRAGMENT);
			self = this;
		}
		Util.log("onResume", LogType.FRAGMENT);
		// A true flag means onStop ran or a transaction failed since the fragment was added, so
		// resuming closes the ad and runs the conversion checks.
		if(closeFlg) {
			Util.log("広告がバックグラウンドに回っていたため、広告を閉じます。", LogType.INFO);
			FullScreenAd.closeFullScreenAd(this.getActivity());
			Conversion.checkConversionOnResume(this.getActivity());
			Conversion.checkConversionPeriodically(this.getActivity());
		}
	}

	@Override
	public void onPause() {
		Util.log("onPause", LogType.FRAGMENT);
		super.onPause();
	}

	@Override
	public void onStop() {
		Util.log("onStop", LogType.FRAGMENT);
		super.onStop();
		// Leaving the screen marks the ad closed, which the next onResume acts on.
		closeFlg = true;
	}

	@Override
	public void onDestroyView() {
		Util.log("onDestroyView", LogType.FRAGMENT);
		super.onDestroyView();
		// Once the view is gone, the next getInstance builds a new fragment instead of reusing
		// this one without a view.
		self = null;
	}

	@Override
	public void onDestroy() {
		Util.log("onDestroy", LogType.FRAGMENT);
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Util.log("onDetach", LogType.FRAGMENT);
		super.onDetach();
		Interstitial.checkResultActivity(this.getActivity());
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		Util.log("onCreateView", LogType.FRAGMENT);
		final Activity activity = getActivity();
		// The instance whose view is being built becomes the shared one, even if self pointed
		// elsewhere.
		self = this;
		webView = FullScreenAdFragment.createWebView(activity);
		webView.bringToFront();
		return webView;
	}

	@SuppressLint("SetJavaScriptEnabled")
	static WebView createWebView(final Activity activity) {
		WebView webView = new WebView(activity);
		webView.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.clearCache(true);
		webView.setVerticalScrollbarOverlay(true);
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
		webView.setPadding(0, 0, 0, 0);

		// JavaScriptのアラートを利用する場合は必須
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				Metadata.setDfpUuid(activity, message);
				result.confirm();
				return true;
			}	
		});
		webView.setWebViewClient(new InterstitialWebViewClient());
		return webView;
	}

	/**
	 * フルスクリーン広告を表示します
	 */
	static void show(final Activity activity) {
		if(activity == null) {
			Util.log("activityがnullです。", LogType.ERROR);
		} else {
			// The instance is fetched before the post; if it is not attached to an activity, the
			// runnable does nothing.
			final FullScreenAdFragment fragment = FullScreenAdFragment.getInstance(activity);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if(fragment.getActivity() != null) {
						FragmentManager fm = activity.getFragmentManager();
						if(fm != null) {
							Interstitial.controlOrientationFix(activity, true);
							// On the UI thread runOnUiThread runs at once, so addFragment's add
							// and hide finish before the show transaction below.
							FullScreenAdFragment.addFragment(activity);
							FragmentTransaction ft = fm.beginTransaction();
							Util.log("Fragment表示", LogType.FRAGMENT);
							ft.show(fragment);
							try {
								ft.commit();
								fm.executePendingTransactions();
							} catch (Exception e) {
								closeFlg = true;
								Util.log("Fragment処理中(show)に問題発生.Fragment処理回避.Exception#getMessage="
										+ e.getMessage(), LogType.WARN, e);
							}

							// The view exists because the earlier add ran onCreateView; it is
							// forced visible and brought to the front.
							View view = fragment.getView();
							view.setVisibility(View.VISIBLE);
							View rootView = view.getRootView();
							if(rootView != null) {
								rootView.bringToFront();
							}
							view.requestFocus();
							// BACK closes the ad and is consumed; every other key returns false so
							// normal handling continues.
							view.setOnKeyListener(new View.OnKeyListener() {
								public boolean onKey(View v, int keyCode, KeyEvent event) {
									Util.log("ボタンが押下されました。:" + keyCode, LogType.INFO);
									if(keyCode == KeyEvent.KEYCODE_BACK) {
										Util.log("BACKボタンが押下されました。", LogType.INFO);
										FullScreenAd.closeFullScreenAd(activity);
										return true;
									} else {
										return false;
									}
								}
							});
							// Losing focus counts as the user leaving the ad, so it is closed and
							// the result activity is checked.
							view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
								public void onFocusChange(View v, boolean hasFocus) {
									Util.log("FocusChangeを確認しました。", LogType.INFO);
									if(!hasFocus) {
										Util.log("focusが外れたため、広告表示を終了します。", LogType.INFO);
										FullScreenAd.closeFullScreenAd(activity);
										Interstitial.checkResultActivity(activity);
									}
								}
							});

							// After the ad is visible, the show is counted and the page's start()
							// is called; then the used ad cache is deleted, settings are reloaded,
							// and the next ad is fetched in the background.
							Metadata.addShowCount(activity);
							InterstitialWebViewClient.executeJs(activity, "start();");
							FullScreenAd.deleteAdCache(activity);
							Util.log("キャッシュを削除", LogType.DEBUG);
							Metadata.reloadMiddleServerSettings(activity, true);
							FullScreenAd.getAdCacheByAsyncTask(activity);
						}
					}
				}
			});
		}
	}

	/**
	 * フルスクリーン広告を非表示指示です。fragment削除はこっちでやらない
	 */
	static void hide(final Activity activity) {
		Util.log("広告の非表示：Start.", LogType.DEBUG);
		if(activity == null) {
			Util.log("activityがnullです。", LogType.ERROR);
		} else {
			// orCreate false means hide never creates an instance; a null result makes the posted
			// runnable a no-op.
			final FullScreenAdFragment fragment =
					FullScreenAdFragment.getInstance(activity, false);
			// The orientation fix is released even when the ad has already finished.
			Interstitial.controlOrientationFix(activity, false);
			if(!FullScreenAd.isAdShowing(activity)) {
				Util.log("広告表示が既に終了しているため、処理を中断しました。", LogType.WARN);
			} else {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if(fragment != null) {
							if(fragment.getActivity() != null) {
								FragmentManager fm = activity.getFragmentManager();
								if(fm != null) {
									try {
										FragmentTransaction ft = fm.beginTransaction();
										Util.log("Fragment非表示", LogType.FRAGMENT);
										ft.hide(fragment);
										ft.commit();
										View view = fragment.getView();
										// Removing the listeners stops the hidden view from
										// closing the ad again on BACK or focus loss.
										view.setOnKeyListener(null);
										view.setOnFocusChangeListener(null);
										fm.executePendingTransactions();
									} catch (Exception e) {
										closeFlg = true;
										Util.log("Fragment処理中(hide)に問題発生.Fragment処理回避.Exception#getMessage="
												+ e.getMessage(), LogType.WARN, e);
									}
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * FullScreenAdFragmentをcontentから削除します．
	 */
	static void removeFragment(final Activity activity) {
		if(activity == null) {
			Util.log("activityがnullです。", LogType.ERROR);
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Util.log("FullScreenAdFragmentの削除:Start.", LogType.DEBUG);
					try {
						FragmentManager fm = activity.getFragmentManager();
						// If self is null, getInstance creates a new instance that is not added,
						// so the isAdded check ends the removal early.
						FullScreenAdFragment fragment = FullScreenAdFragment.getInstance(activity);
						if(!fragment.isAdded()) {
							Util.log("広告表示枠がaddされていないため、対象のremoveを中断しました。",LogType.WARN);
							return;
						}
						FragmentTransaction ft = fm.beginTransaction();
						ft.remove(fragment);
						ft.commit();
						fm.executePendingTransactions();
					} catch (Exception e) {
						closeFlg = true;
						Util.log("Fragment処理中に問題発生(removeFragment).Fragment処理回避.Exception#getMessage="
								+ e.getMessage(), LogType.WARN, e);
					}
					Util.log("FullScreenAdFragmentの削除:End.", LogType.DEBUG);
				}
			});
		}
	}

	/**
	 * Only the static reference is dropped; any added fragment stays in its manager until
	 * removeFragment runs.
	 */
	static void removeInstance() {
		FullScreenAdFragment.self = null;
	}

}
