/*
 * Bridges an inner Rx stream to an operation's result emitter and ties the stream's end to the
 * connector's turn-taking; subclasses supply onNext to map each item. Terminal events reach the
 * emitter before the semaphore is released, so the result has ended before the next operation can
 * start.
 */
package com.pritezo.fitcloud.sdk.adapter

import com.pritezo.fitcloud.sdk.semaphore.FcReleaseSemaphore
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Receives what an operation observes and turns it into the operation's result with [emitter].
 * The first terminal event is forwarded and releases the semaphore; later ones are ignored.
 * Disposing the operation disposes the observed upstream.
 */
abstract class FcQueueBaseEmitterWrapper<IN : Any, OUT : Any>(
    val emitter: ObservableEmitter<OUT>,
    private val releaseSemaphore: FcReleaseSemaphore
) : Observer<IN> {

    /**
     * compareAndSet lets one terminal event through even when error and completion race on
     * different threads.
     */
    private val terminated = AtomicBoolean(false)

    override fun onSubscribe(d: Disposable) {
        emitter.setDisposable(d)
    }

    override fun onError(e: Throwable) {
        if (terminated.compareAndSet(false, true)) {
            emitter.tryOnError(e)
            releaseSemaphore.release()
        }
    }

    override fun onComplete() {
        if (terminated.compareAndSet(false, true)) {
            emitter.onComplete()
            releaseSemaphore.release()
        }
    }
}
