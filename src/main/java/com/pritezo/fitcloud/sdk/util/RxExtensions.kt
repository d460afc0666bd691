/*
 * Lets a chain translate low-level errors, such as BLE failures, into its own exception types
 * while leaving everything else unchanged.
 */
package com.pritezo.fitcloud.sdk.util

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

/**
 * Replaces an error with what [mapper] makes of it.
 */
fun Completable.mapError(mapper: (Throwable) -> Throwable): Completable =
    onErrorResumeNext { Completable.error(mapper(it)) }

/**
 * Items emitted before the error pass through unchanged.
 */
fun <T : Any> Observable<T>.mapError(mapper: (Throwable) -> Throwable): Observable<T> =
    onErrorResumeNext { Observable.error(mapper(it)) }
