/*
 * Reads the middle server URL and media key from the app's manifest meta-data into static fields,
 * and keeps a dfp id and a show counter in the shared preferences file. getKeyQueryString joins
 * the media key, the stored id and the counter into query parameters. reloadMiddleServerSettings
 * must therefore run first, or the media key is sent empty.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * アプリのmanifestの&lt;meta-data&gt;にある中間サーバーの設定と、ユーザーのキーを扱います。
 */
class Metadata {

    static final String MIDDLE_SERVER_URL_KEY = "com.jalrenor.goodad.MIDDLE_SERVER_URL";
    static final String MEDIA_KEY_KEY = "com.jalrenor.goodad.MEDIA_KEY";
    private static final String DFP_UUID_KEY = "dfpUuid";
    private static final String SHOW_COUNT_KEY = "showCount";

    /**
     * Set only after a successful read, so a missing bundle or a failed lookup leaves it false and
     * the next call tries again.
     */
    private static boolean loaded = false;
    private static String middleServerBaseUrl = null;
    private static String mediaKey = null;

    /**
     * 中間サーバーの設定を読み込みます。
     * @param reload 読込み済みでも読み直すかどうか
     */
    static void reloadMiddleServerSettings(Activity activity, boolean reload) {
        if (activity == null) {
            Util.log("activityがnullです。", LogType.ERROR);
            return;
        } else if (loaded && !reload) {
            return;
        }
        try {
            Bundle metaData = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData == null) {
                Util.log("meta-dataに中間サーバーの設定がありません。", LogType.ERROR);
                return;
            }
            middleServerBaseUrl = metaData.getString(MIDDLE_SERVER_URL_KEY);
            Object key = metaData.get(MEDIA_KEY_KEY);
            // Read as an Object and converted to text, so a key that the bundle holds as a number
            // rather than a string still yields a value.
            mediaKey = key == null ? null : key.toString();
            loaded = true;
            Util.log("中間サーバーの設定を読み込みました。url=" + middleServerBaseUrl, LogType.DEBUG);
        } catch (PackageManager.NameNotFoundException e) {
            Util.log("アプリ情報の取得に失敗しました。", LogType.ERROR, e);
        }
    }

    static String getMiddleServerBaseUrl() {
        return middleServerBaseUrl;
    }

    static void setDfpUuid(Activity activity, String dfpUuid) {
        if (activity == null) {
            Util.log("activityがnullです。", LogType.ERROR);
        } else if (dfpUuid != null && dfpUuid.length() > 0) {
            Util.getSharedPreferences(activity).edit().putString(DFP_UUID_KEY, dfpUuid).apply();
        }
    }

    static void addShowCount(Activity activity) {
        if (activity == null) {
            Util.log("activityがnullです。", LogType.ERROR);
            return;
        }
        // The default of 0 makes the first call store 1; a stored 4 becomes 5.
        int showCount = Util.getSharedPreferences(activity).getInt(SHOW_COUNT_KEY, 0) + 1;
        Util.getSharedPreferences(activity).edit().putInt(SHOW_COUNT_KEY, showCount).apply();
        Util.log("表示回数:" + showCount, LogType.DEBUG);
    }

    /**
     * 中間サーバーへのリクエストに付けるキーを返します。
     */
    static String getKeyQueryString(Activity activity) {
        if (activity == null) {
            Util.log("activityがnullです。", LogType.ERROR);
            return "";
        }
        // Each pair starts with '&' so the result can be appended to a URL that already has a
        // query. With nothing stored, the result is "&mediaKey=&dfpUuid=&showCount=0".
        return "&mediaKey=" + encode(mediaKey)
                + "&dfpUuid=" + encode(Util.getSharedPreferences(activity).getString(DFP_UUID_KEY, null))
                + "&showCount=" + Util.getSharedPreferences(activity).getInt(SHOW_COUNT_KEY, 0);
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
