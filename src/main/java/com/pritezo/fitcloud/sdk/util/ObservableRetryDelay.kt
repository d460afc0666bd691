/*
 * Plugs into retryWhen: each error is turned into either a delayed item that triggers a new
 * subscription or an error that ends the retries.
 */
package com.pritezo.fitcloud.sdk.util

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import java.util.concurrent.TimeUnit

/**
 * For retryWhen: an error the [predicate] accepts is retried after [delayMillis], at most
 * [maxRetries] times per subscription; any other error, or one past the last retry, is passed on.
 */
class ObservableRetryDelay(
    private val maxRetries: Int,
    private val delayMillis: Long,
    private val predicate: Predicate<Throwable>
) : Function<Observable<Throwable>, Observable<*>> {

    override fun apply(errors: Observable<Throwable>): Observable<*> {
        // retryWhen calls apply once per subscription, so each subscriber gets its own retry
        // count.
        var retries = 0
        // concatMap keeps errors in order, and a pending delay finishes before the next error is
        // judged.
        return errors.concatMap { error ->
            if (retries < maxRetries && predicate.test(error)) {
                retries++
                Observable.timer(delayMillis, TimeUnit.MILLISECONDS)
            } else {
                Observable.error<Long>(error)
            }
        }
    }
}
