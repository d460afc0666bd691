/*
 * Identity form of the base wrapper, for streams that already carry the operation's result type.
 */
package com.pritezo.fitcloud.sdk.adapter

import com.pritezo.fitcloud.sdk.semaphore.FcReleaseSemaphore
import io.reactivex.rxjava3.core.ObservableEmitter

/**
 * Passes everything observed to the emitter unchanged.
 */
class FcQueueSimpleEmitterWrapper<T : Any>(
    emitter: ObservableEmitter<T>,
    releaseSemaphore: FcReleaseSemaphore
) : FcQueueBaseEmitterWrapper<T, T>(emitter, releaseSemaphore) {

    override fun onNext(t: T) {
        emitter.onNext(t)
    }
}
