/*
 * Guards a single callback with an atomic flag, so it fires at most once per token.
 */
package com.pritezo.fitcloud.sdk.semaphore

import java.util.concurrent.atomic.AtomicBoolean

/**
 * The token of one operation run. The connector runs one operation at a time and moves on to the
 * next once the running one releases its token: its wrapper releases it on the first terminal
 * event, and the connector releases it when the run ends or is disposed. Releasing twice is a
 * no-op.
 */
class FcReleaseSemaphore internal constructor(private val onRelease: () -> Unit) {

    private val released = AtomicBoolean(false)

    fun release() {
        // compareAndSet lets exactly one caller through, even when the wrapper and the connector
        // release at the same time.
        if (released.compareAndSet(false, true)) {
            onRelease()
        }
    }
}
