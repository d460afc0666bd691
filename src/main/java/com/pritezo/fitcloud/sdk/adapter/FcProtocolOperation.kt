/*
 * Contract for every queued exchange: the connector passes protectedRun the result emitter, the
 * semaphore that frees the next turn and the link's packet queue, and orders waiting operations by
 * definedPriority.
 */
package com.pritezo.fitcloud.sdk.adapter

import com.pritezo.fitcloud.sdk.operation.FcPriority
import com.pritezo.fitcloud.sdk.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.semaphore.FcReleaseSemaphore
import io.reactivex.rxjava3.core.ObservableEmitter

/**
 * One exchange with the device. The connector runs operations one at a time: it calls
 * [protectedRun] on its own thread once the operation's turn has come, and starts the next
 * operation when [FcReleaseSemaphore] is released or the run ends. An instance keeps no state of
 * its own between runs and may be run many times.
 */
abstract class FcProtocolOperation<T : Any> {

    /**
     * Subscribes to the queue's incoming packets first, then sends; routes every failure to the
     * emitter (or the wrapper around it).
     */
    abstract fun protectedRun(
        emitter: ObservableEmitter<T>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue
    )

    /**
     * Operations of a higher priority run before the waiting ones of a lower priority.
     */
    open fun definedPriority(): FcPriority {
        // The connector ranks by the constant's ordinal, so returning a later-declared FcPriority
        // constant moves an operation ahead of NORMAL ones.
        return FcPriority.NORMAL
    }
}
