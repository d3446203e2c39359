/*
 * Manages the full-screen interstitial: it downloads an orientation-specific ad page into
 * app-private files, loads that file into the WebView of a hidden FullScreenAdFragment, and shows
 * the fragment once a page is loaded. show picks one of four paths. The loading path and the
 * background-preparation path both use the single callback slot and start AdCacheAsyncTaskProcess,
 * whose onPostExecute runs and then clears that callback with the download result. Static status
 * flags guard against overlapping downloads and loads, and SharedPreferences flags mark which
 * cached file is valid. Downloading and WebView loading share Util.lock.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

class FullScreenAd {

    /**
     * SharedPreferences keys flagging that the portrait (interstitialCache.1.html) or landscape
     * (interstitialCache.2.html) cache file is saved; getCacheFile skips downloading while a flag
     * is true.
     */
    static final String AD_CACHE_FILE_ENABLED_P_KEY = "cacheFileEnabledP";
    static final String AD_CACHE_FILE_ENABLED_L_KEY = "cacheFileEnabledL";

    /**
     * Single callback slot, run once by AdCacheAsyncTaskProcess.onPostExecute with the download
     * result and then cleared.
     */
    private static ThreadCallBack callback = null;

    /**
     * adCacheGettingStatus is StartThread while a download runs, which makes a second task skip;
     * adCacheLoadingStatus does the same for loadAdCache.
     */
    static AsyncTaskStatus adCacheGettingStatus = AsyncTaskStatus.UnKnown;
    static AsyncTaskStatus adCacheLoadingStatus = AsyncTaskStatus.UnKnown;

    /**
     * Orientation of the file last downloaded successfully, or UNDEFINED after a failure or
     * deleteAdCache; it picks the file deleteAdCache removes.
     */
    static int nextAdOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Read and reset by the loading callback: when set, a failed load shows the dialog ad instead
     * of the result activity.
     */
    static boolean noAdFlg = false;

    /**
     * A WebView showing this page, or nothing, counts as blank, meaning no ad is loaded and a new
     * cache file may be loaded.
     */
    static final String BLANK_PAGE = "about:blank";

    /**
     * First registration wins: while a callback is registered a new one is rejected and false
     * returned, so callers that must replace it call removeCallBack first.
     */
    static boolean setCallBack(ThreadCallBack callback) {
        boolean isSuccess;
        if (FullScreenAd.callback == null) {
            Util.log("CallBackの登録:Success.", LogType.DEBUG);
            FullScreenAd.callback = callback;
            isSuccess = true;
        } else {
            Util.log("CallBackの登録:Failed.", LogType.DEBUG);
            isSuccess = false;
        }
        return isSuccess;
    }

    static void removeCallBack() {
        if (callback != null) {
            Util.log("CallBackの削除:Success.", LogType.DEBUG);
            callback = null;
        }
    }

    /**
     * Order of checks: an ad already showing is left alone, and a fragment holding a loaded page
     * is shown at once. Otherwise loading=true downloads and shows behind a progress dialog, an
     * existing result activity is entered directly, and the last branch only prepares the next ad
     * in the background.
     */
    static synchronized void show(final Activity activity, boolean loading) {
        if (activity == null) {
            Util.log("activityがnullです。", LogType.ERROR);
            return;
        } else if (Interstitial.isAdShowing(activity)) {
            Util.log("広告を表示中なのでフルスクリーン広告表示処理を中断しました。", LogType.WARN);
            return;
        }

        if (isDisplayable(activity)) {
            FullScreenAdFragment.show(activity);
            return;
        } else if (loading) {
            FullScreenAdFragment.addFragment(activity);
            Util.log("フルスクリーン広告の準備と表示を開始します。(loading = " + loading + ")", LogType.INFO);
            showAdWithLoading(activity);
        } else if (Interstitial.hasResultActivity(activity)) {
            Interstitial.checkResultActivity(activity);
        } else {
            FullScreenAdFragment.addFragment(activity);
            prepareNextAdShowing(activity);
        }
    }

    private static void showAdWithLoading(final Activity activity) {
        Util.log("loading付き広告表示", LogType.DEBUG);
        ProgressDialog.show(activity);
        // 登録済みのCallBack(次回用の準備)は、読み込み付き表示のCallBackに置き換える
        removeCallBack();
        // The WebView client's callback receives a Boolean; it hides the progress dialog and shows
        // the fragment only on true.
        InterstitialWebViewClient.setCallBack(new ThreadCallBack() {
            public void execute(Activity activity, Object object) {
                ProgressDialog.hide(activity);
                Boolean isDisplayable = Util.castBoolean(object);
                if (isDisplayable != null && isDisplayable) {
                    FullScreenAdFragment.show(activity);
                }
            }
        });
        // Runs after the download. If either the download or the load fails, it clears the WebView
        // callback so the ad cannot appear later, hides the progress dialog and moves on to the
        // dialog ad or the result activity. On success the WebView callback above finishes the
        // job.
        setCallBack(new ThreadCallBack() {
            public void execute(Activity activity, Object object) {
                Boolean isAdReloaded = Util.castBoolean(object);
                boolean loadSuccess = false;
                if (isAdReloaded != null && isAdReloaded) {
                    loadSuccess = loadAdCache(activity);
                }
                if (!loadSuccess) {
                    InterstitialWebViewClient.setCallBack(null);
                    ProgressDialog.hide(activity);
                    if (noAdFlg) {
                        noAdFlg = false;
                        DialogAd.show(activity);
                    } else {
                        Interstitial.checkResultActivity(activity);
                    }
                }
            }
        });
        getAdCacheByAsyncTask(activity);
    }

    /**
     * Displayable means the fragment exists, is added to this same activity (compared by hashCode)
     * and its WebView holds a page other than about:blank; a null activity gives false.
     */
    static boolean isDisplayable(Activity activity) {
        if (activity == null) {
            Util.log("activityがnullです。", LogType.ERROR);
            return false;
        }
        FullScreenAdFragment fragment = FullScreenAdFragment.getInstance(activity, false);
        boolean displayable = true;
        if (fragment == null || !fragment.isAdded() || fragment.getActivity() == null
                || fragment.getActivity().hashCode() != activity.hashCode()
                || isBlankOnWebView(activity)) {
            displayable = false;
        }
        return displayable;
    }

    /**
     * Falls back to a FragmentManager lookup by tag when getInstance(activity, false) returns
     * null; showing requires the fragment to be added and visible with the close flag unset.
     */
    static boolean isAdShowing(Activity activity) {
        boolean showing = false;
        FullScreenAdFragment fragment = FullScreenAdFragment.getInstance(activity, false);
        if (fragment == null) {
            String tag = FullScreenAdFragment.getFragmentTag(activity);
            FragmentManager fm = activity.getFragmentManager();
            fragment = (FullScreenAdFragment) fm.findFragmentByTag(tag);
        }
        if ((fragment != null)
                && fragment.isAdded()
                && fragment.isVisible()
                && !FullScreenAdFragment.isCloseFlg()) {
            showing = true;
        }
        return showing;
    }

    /**
     * An existing callback, such as the loading one, stays in place because setCallBack rejects
     * while one is registered. Otherwise a new callback loads the downloaded file into the hidden
     * WebView and reloads the middle-server settings.
     */
    static void prepareNextAdShowing(final Activity activity) {
        if (activity == null) {
            Util.log("activityがnullです", LogType.ERROR);
            return;
        } else {
            if (callback != null) {
                setCallBack(callback);
            } else {
                setCallBack(new ThreadCallBack() {
                    public void execute(Activity activity, Object object) {
                        Boolean isAdReloaded = Util.castBoolean(object);
                        if (isAdReloaded != null && isAdReloaded) {
                            loadAdCache(activity);
                            Metadata.reloadMiddleServerSettings(activity, true);
                        }
                    }
                });
            }
            getAdCacheByAsyncTask(activity);
            Util.log("次回用フルスクリーン広告の準備", LogType.DEBUG);
        }
    }

    /**
     * Runs on the AsyncTask thread under Util.lock. Landscape uses screen id 1 and
     * interstitialCache.2.html; any other orientation, including undefined, uses id 2 and
     * interstitialCache.1.html.
     */
    static boolean getCacheFile(Activity activity) {
        Util.log("広告キャッシュの取得:Start.", LogType.DEBUG);
        boolean success = false;
        String adCacheUrl;
        synchronized(Util.lock) {
            int orientation = Interstitial.getOrientation(activity, true);
            int nextOrientation = Configuration.ORIENTATION_UNDEFINED;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adCacheUrl = FullScreenAd.getAdCacheUrl(activity, 1);
                adCacheUrl += "&screenId=" + 1;
                // A true flag means the file is already saved, so the download is skipped and
                // counted as success; the flag is then rewritten from the outcome.
                if (!Util.getBooleanFromSharedPreferences(activity, AD_CACHE_FILE_ENABLED_L_KEY)) {
                    success = Util.saveCache(adCacheUrl, "interstitialCache.2.html", activity);
                } else {
                    Util.log("既にキャッシュ取得済みのため、取得を回避しました。(CACHE_FILE_NAME_L)",
                            LogType.INFO);
                    success = true;
                }
                if (success) {
                    Util.setBooleanToSharedPreferences(activity, AD_CACHE_FILE_ENABLED_L_KEY, true);
                    nextOrientation = Configuration.ORIENTATION_LANDSCAPE;
                } else {
                    Util.setBooleanToSharedPreferences(activity, AD_CACHE_FILE_ENABLED_L_KEY, false);
                }
            } else {
                adCacheUrl = FullScreenAd.getAdCacheUrl(activity, 2);
                adCacheUrl += "&screenId=" + 2;
                if (!Util.getBooleanFromSharedPreferences(activity, AD_CACHE_FILE_ENABLED_P_KEY)) {
                    success = Util.saveCache(adCacheUrl, "interstitialCache.1.html", activity);
                } else {
                    Util.log("既にキャッシュ取得済みのため、取得を回避しました。(CACHE_FILE_NAME_P)",
                            LogType.INFO);
                    success = true;
                }
                if (success) {
                    Util.setBooleanToSharedPreferences(activity, AD_CACHE_FILE_ENABLED_P_KEY, true);
                    nextOrientation = Configuration.ORIENTATION_PORTRAIT;
                } else {
                    Util.setBooleanToSharedPreferences(activity, AD_CACHE_FILE_ENABLED_P_KEY, false);
                }
            }
            if (success) {
                Util.log("画像のキャッシュに成功しました。", LogType.WARN);
                Util.log("Cache取得元 URL: " + adCacheUrl, LogType.DEBUG);
                adCacheGettingStatus = AsyncTaskStatus.EndThread;
            } else {
                Util.log("画像のキャッシュに失敗しました。", LogType.WARN);
                adCacheGettingStatus = AsyncTaskStatus.ErrorThread;
            }
            // The orientation saved on success, UNDEFINED on failure.
            nextAdOrientation = nextOrientation;
        }
        Util.log("広告キャッシュの取得:End.", LogType.DEBUG);
        return success;
    }

    /**
     * Builds base URL, fixed path and key query; only with a non-null activity does it add screen
     * id, scaled density, width and a usable height.
     */
    static String getAdCacheUrl(Activity activity, int screenId) {
        String url = "";
        url += Metadata.getMiddleServerBaseUrl();
        url += "/iav1/fullscreen?os=android";
        url += Metadata.getKeyQueryString(activity);
        if (activity != null) {
            url += "&screenId=" + screenId;
            DisplayMetrics outMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
            int width = outMetrics.widthPixels;
            int height = outMetrics.heightPixels;
            float density = outMetrics.scaledDensity;
            url += "&density=" + density;
            Util.log("density = " + density);
            Util.log("width = " + width, LogType.DEBUG);
            Util.log("height = " + height, LogType.DEBUG);
            url += "&width=" + width;
            try {
                Rect rectgle = new Rect();
                Window window = activity.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
                // Height shrinks by the visible frame's top and the content view's top; for
                // example heightPixels 1920, top 63 and content top 0 give height=1857. Any
                // exception is logged, and the height as adjusted so far is still sent.
                int statusBarHeight = rectgle.top;
                if (statusBarHeight > 0) {
                    height -= statusBarHeight;
                }

                int contentViewTop =
                        activity.getWindow().findViewById(android.R.id.content).getTop();
                if (contentViewTop > 0) {
                    height -= contentViewTop;
                }
            } catch (Exception e) {
                Util.log("Exception:" + e);
            }
            url += "&height=" + height;
        }
        return url;
    }

    /**
     * AdCacheAsyncTaskProcess is a non-static inner class, so a throwaway FullScreenAd instance is
     * created just to construct it.
     */
    static void getAdCacheByAsyncTask(Activity activity) {
        (new FullScreenAd()).new AdCacheAsyncTaskProcess()
                .execute(activity);
    }

    private class AdCacheAsyncTaskProcess extends AsyncTask<Activity, Integer, Activity> {
        /**
         * Download result passed to the callback; stays false when the run is skipped.
         */
        Boolean result = false;
        protected Activity doInBackground(Activity... params) {
            Util.log("広告キャッシュ取得処理:Start");
            // Returning null skips the run while another download is active; getCacheFile later
            // sets the status to EndThread or ErrorThread.
            if (adCacheGettingStatus == AsyncTaskStatus.StartThread) {
                Util.log("多重起動防止のため、処理を終了します。", LogType.WARN);
                return null;
            }
            adCacheGettingStatus = AsyncTaskStatus.StartThread;
            Activity activity = params[0];
            result = getCacheFile(activity);
            return activity;
        }

        protected void onPostExecute(Activity activity) {
            if (activity!=null && callback != null) {
                callback.execute(activity, result);
            }
            // Cleared even after a skipped run, when no callback ran, so the next show or
            // preparation can register its own.
            removeCallBack();
        }
    }

    /**
     * Returns false without loading when there is no fragment, it is already visible, or another
     * load is running. Otherwise it loads the current orientation's cache file into the WebView,
     * and the status returns to EndThread afterwards.
     */
    static boolean loadAdCache(Activity activity) {
        boolean success = false;
        Util.log("次の広告を裏で表示:Start.", LogType.DEBUG);
        FullScreenAdFragment fragment = FullScreenAdFragment.getInstance(activity);
        if ((fragment == null) || fragment.isVisible()) {
            Util.log("フルスクリーン広告がない、もしくはフルスクリーン広告の表示中のため終了しました。", LogType.WARN);
            return success;
        } else if (adCacheLoadingStatus == AsyncTaskStatus.StartThread) {
            Util.log("広告反映処理の多重起動を回避しました。", LogType.WARN);
            return success;
        }
        adCacheLoadingStatus = AsyncTaskStatus.StartThread;

        String filePath = null;
        if (activity != null) {
            filePath = getCacheFilePath(activity);
        }

        if (filePath != null) {
            Util.log("キャッシュがあるので表示: " + filePath, LogType.DEBUG);
            success = loadFileOnWebView(activity, filePath);
        } else {
            Util.log("表示できる広告キャッシュがありません。", LogType.INFO);
        }
        adCacheLoadingStatus = AsyncTaskStatus.EndThread;

        Util.log("次の広告を裏で表示:End.", LogType.DEBUG);
        return success;
    }

    /**
     * Under Util.lock, loads only into a blank WebView, so a second load is refused until
     * closeFullScreenAd resets the page to about:blank.
     */
    static boolean loadFileOnWebView(Activity activity, String filePath) {
        Util.log("loadCache:Start.");
        boolean loaded = false;
        synchronized (Util.lock) {
            FullScreenAdFragment myFragment =
                    FullScreenAdFragment.getInstance(activity, false);
            if (myFragment == null || myFragment.webView == null) {
                Util.log("fullScreenWebViewもしくはFragmentがnullです。", LogType.WARN);
            } else if (isBlankOnWebView(activity)) {
                myFragment.webView.loadUrl("file://" + filePath);
                loaded = true;
            } else {
                Util.log("webViewへの多重読み込みです。", LogType.WARN);
            }
        }
        Util.log("loadCache:End.");
        return loaded;
    }

    /**
     * A missing activity, fragment or WebView counts as not blank; a null original URL (nothing
     * loaded) or about:blank counts as blank.
     */
    private static boolean isBlankOnWebView(Activity activity) {
        boolean isBlank = false;
        if (activity == null) {
            Util.log("activityがnullです。", LogType.ERROR);
        } else {
            FullScreenAdFragment fragment =
                    FullScreenAdFragment.getInstance(activity, false);
            if (fragment == null) {
                Util.log("Fragmentがnullです。", LogType.ERROR);
            } else if (fragment.webView == null) {
                Util.log("WebViewがnullです。", LogType.ERROR);
            } else if (fragment.webView.getOriginalUrl() == null) {
                isBlank = true;
            } else if (FullScreenAd.BLANK_PAGE.equals(fragment.webView.getOriginalUrl())) {
                isBlank = true;
            }
        }
        return isBlank;
    }

    /**
     * Both files are checked on every call: one whose flag is false, or which is missing or empty,
     * has its flag reset to false whatever the current orientation. A path is returned only for
     * the file matching exactly PORTRAIT or LANDSCAPE, otherwise null. An exception is logged, and
     * a path set before it is still returned.
     */
    static String getCacheFilePath(Activity activity) {
        Util.log("getCacheFilePath:Start.", LogType.DEBUG);
        String filePath = null;
        int orientation = Interstitial.getOrientation(activity, true);
        try {
            if (Util.getBooleanFromSharedPreferences(activity, AD_CACHE_FILE_ENABLED_P_KEY)
                    && activity.getFileStreamPath("interstitialCache.1.html").exists()
                    && activity.getFileStreamPath("interstitialCache.1.html").length() > 0) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    filePath = activity.getFileStreamPath("interstitialCache.1.html").getPath();
                }
            } else {
                Util.log("CACHE_FILE_NAME_P: unabled", LogType.INFO);
                Util.setBooleanToSharedPreferences(activity, AD_CACHE_FILE_ENABLED_P_KEY, false);
            }
            if (Util.getBooleanFromSharedPreferences(activity, AD_CACHE_FILE_ENABLED_L_KEY)
                    && activity.getFileStreamPath("interstitialCache.2.html").exists()
                    && activity.getFileStreamPath("interstitialCache.2.html").length() > 0) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    filePath = activity.getFileStreamPath("interstitialCache.2.html").getPath();
                }
            } else {
                Util.log("CACHE_FILE_NAME_L: unabled", LogType.INFO);
                Util.setBooleanToSharedPreferences(activity, AD_CACHE_FILE_ENABLED_L_KEY, false);
            }
        } catch (Exception ex) {
            Util.log("キャッシュ読込み時の例外です:" + ex, LogType.ERROR);
        }
        Util.log("getCacheFilePath:End.");
        return filePath;
    }

    /**
     * Removes the file last downloaded, then resets nextAdOrientation to UNDEFINED, so a later
     * call targets the portrait file.
     */
    static void deleteAdCache(Activity activity) {
        if (activity == null) {
            Util.log("activityがnullです", LogType.ERROR);
        } else {
            deleteAdCacheWithOrientaion(activity, nextAdOrientation);
            nextAdOrientation = Configuration.ORIENTATION_UNDEFINED;
        }
    }

    /**
     * Landscape deletes interstitialCache.2.html; any other value deletes
     * interstitialCache.1.html. The flag is cleared only when the file existed.
     */
    static void deleteAdCacheWithOrientaion(Activity activity, int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (activity.getFileStreamPath("interstitialCache.2.html").exists()) {
                Util.log("削除 Cache File="
                        + activity.getFileStreamPath("interstitialCache.2.html").getAbsolutePath(),
                        LogType.DEBUG);
                activity.getFileStreamPath("interstitialCache.2.html").delete();
                Util.setBooleanToSharedPreferences(activity, AD_CACHE_FILE_ENABLED_L_KEY, false);
            }
        } else {
            if (activity.getFileStreamPath("interstitialCache.1.html").exists()) {
                Util.log("削除 Cache File="
                        + activity.getFileStreamPath("interstitialCache.1.html").getAbsolutePath(),
                        LogType.DEBUG);
                activity.getFileStreamPath("interstitialCache.1.html").delete();
                Util.setBooleanToSharedPreferences(activity, AD_CACHE_FILE_ENABLED_P_KEY, false);
            }
        }
    }

    /**
     * Finds the fragment as isAdShowing does. The WebView is hidden before the fragment is hidden,
     * then loads about:blank so isBlankOnWebView is true again and the next cache file can be
     * loaded.
     */
    static void closeFullScreenAd(Activity activity) {
        if (activity == null) {
            Util.log("activityがnullです。", LogType.ERROR);
        } else {
            FullScreenAdFragment fragment = FullScreenAdFragment.getInstance(activity, false);
            if (fragment == null) {
                String tag = FullScreenAdFragment.getFragmentTag(activity);
                FragmentManager fm = activity.getFragmentManager();
                fragment = (FullScreenAdFragment) fm.findFragmentByTag(tag);
            }
            if (fragment == null) {
                Util.log("既に広告終了処理が行われていた為、処理を中断しました。", LogType.WARN);
            } else {
                if (fragment.webView != null) {
                    fragment.webView.setVisibility(View.INVISIBLE);
                }
                Interstitial.controlOrientationFix(activity, false);
                FullScreenAdFragment.hide(activity);
                if (fragment != null && fragment.webView != null) {
                    Util.log("BLANKの読み込み", LogType.DEBUG);
                    fragment.webView.loadUrl(FullScreenAd.BLANK_PAGE);
                }
            }
        }
    }
}
