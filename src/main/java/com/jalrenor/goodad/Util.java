/*
 * Collects shared helpers: logging under one tag, parsing key=value strings, type-checked casts,
 * the app's private preferences file, and blocking HTTP GETs with 10-second connect and read
 * timeouts. saveCache and getContent both open a connection through connect and read it through
 * readBody. saveCache writes a 200 body to a private file and sets FullScreenAd.noAdFlg on a 204.
 * getContent decodes a 200 body as UTF-8 text.
 */
package com.jalrenor.goodad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

class Util {

    static final Object lock = new Object();

    private static final String LOG_TAG = "GoodAd";
    private static final String PREFERENCES_NAME = "goodad";
    private static final int TIMEOUT_MILLIS = 10000;

    static void log(String message) {
        log(message, LogType.DEBUG);
    }

    static void log(String message, LogType type) {
        Log.println(type.priority, LOG_TAG, message);
    }

    static void log(String message, LogType type, Exception e) {
        log(message + "\n" + Log.getStackTraceString(e), type);
    }

    /**
     * "key=value"を区切り文字で並べた文字列をHashMapにします。
     */
    static HashMap<String, String> getQueryHashMap(String query, String separator) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (query == null) {
            return map;
        }
        // split treats the separator as a regular expression, so characters such as '|' need
        // escaping. Example: "a=1&b=x=y&=z&c" split on "&" gives a→1 and b→x=y. "=z" has an empty
        // key and "c" has no '=', so both are dropped, and a repeated key keeps its last value.
        for (String item : query.split(separator)) {
            int index = item.indexOf('=');
            if (index > 0) {
                // Only the key is trimmed; the value keeps any surrounding spaces.
                map.put(item.substring(0, index).trim(), item.substring(index + 1));
            }
        }
        return map;
    }

    static Boolean castBoolean(Object object) {
        // Null or any other type gives null instead of throwing.
        return object instanceof Boolean ? (Boolean) object : null;
    }

    static Activity castActivity(Object object) {
        return object instanceof Activity ? (Activity) object : null;
    }

    static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    static boolean getBooleanFromSharedPreferences(Context context, String key) {
        return getSharedPreferences(context).getBoolean(key, false);
    }

    static void setBooleanToSharedPreferences(Context context, String key, boolean value) {
        getSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * URLから取得した広告をアプリ専用のファイルに保存します。
     * 広告が無い(204)場合はFullScreenAd.noAdFlgを立てます。
     * @return 保存できた場合にtrue
     */
    static boolean saveCache(String url, String fileName, Activity activity) {
        if (activity == null) {
            Util.log("activityがnullです。", LogType.ERROR);
            return false;
        }
        boolean success = false;
        try {
            HttpURLConnection connection = connect(url);
            int code = connection.getResponseCode();
            // A 204 means the server has no ad, so no file is written and false is returned.
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                Util.log("表示できるフルスクリーン広告がありません。", LogType.INFO);
                FullScreenAd.noAdFlg = true;
            } else if (code == HttpURLConnection.HTTP_OK) {
                byte[] body = readBody(connection);
                // An empty 200 body leaves any existing file untouched and reports failure.
                if (body.length > 0) {
                    // MODE_PRIVATE overwrites an existing file of the same name.
                    FileOutputStream out = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
                    try {
                        out.write(body);
                    } finally {
                        out.close();
                    }
                    success = true;
                }
            } else {
                Util.log("キャッシュ取得の応答が異常です。(" + code + ")", LogType.WARN);
            }
            connection.disconnect();
        } catch (IOException e) {
            Util.log("キャッシュの取得に失敗しました。url=" + url, LogType.ERROR, e);
        }
        return success;
    }

    /**
     * URLへGETし、200の応答のボディを返します。それ以外はnullを返します。
     */
    static String getContent(String url) {
        // Non-200 responses and I/O failures both leave content null, so callers must check for
        // null.
        String content = null;
        try {
            HttpURLConnection connection = connect(url);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                content = new String(readBody(connection), "UTF-8");
            } else {
                Util.log("サーバーの応答が異常です。(" + code + ") url=" + url, LogType.WARN);
            }
            connection.disconnect();
        } catch (IOException e) {
            Util.log("サーバーとの通信に失敗しました。url=" + url, LogType.ERROR, e);
        }
        return content;
    }

    /**
     * The same 10,000 ms limit applies to connecting and to each read.
     */
    private static HttpURLConnection connect(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }

    private static byte[] readBody(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try {
            // Reads in 4096-byte chunks until read returns -1. The finally block closes the stream
            // even when a read throws.
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                body.write(buffer, 0, length);
            }
        } finally {
            in.close();
        }
        return body.toByteArray();
    }
}
