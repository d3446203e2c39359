/*
 * Log levels, each carrying the android.util.Log priority it is printed at.
 */
package com.jalrenor.goodad;

import android.util.Log;

/**
 * ログの種類です。種類ごとにログレベルを持ちます。
 */
enum LogType {
    ERROR(Log.ERROR),
    WARN(Log.WARN),
    INFO(Log.INFO),
    DEBUG(Log.DEBUG),
    FRAGMENT(Log.VERBOSE);

    final int priority;

    LogType(int priority) {
        this.priority = priority;
    }
}
