/*
 * Implementations return, for example, an ObservableRetryDelay with their own count, delay and
 * error predicate.
 */
package com.pritezo.fitcloud.sdk.util

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

/**
 * Makes a fresh retry function (for retryWhen) for each run of an operation.
 */
interface ObservableRetryStrategy {
    fun create(): Function<Observable<Throwable>, Observable<*>>
}
