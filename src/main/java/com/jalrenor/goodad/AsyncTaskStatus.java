/*
 * States a background job can be in; UnKnown is the value the tests reset to.
 */
package com.jalrenor.goodad;

/**
 * 非同期処理の状態です。
 */
enum AsyncTaskStatus {
    UnKnown,
    StartThread,
    EndThread,
    ErrorThread
}
