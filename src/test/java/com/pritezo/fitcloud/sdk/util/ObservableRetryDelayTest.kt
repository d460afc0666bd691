/*
 * Checks ObservableRetryDelay as a retryWhen handler. An error the predicate accepts resubscribes
 * after the delay, up to the retry count, and then the last error passes through; any other error
 * passes at once.
 */
package com.pritezo.fitcloud.sdk.util

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import java.io.IOException
import java.util.concurrent.TimeUnit

class ObservableRetryDelayTest {

    /**
     * This TestScheduler replaces the computation scheduler, so delays move only when the test
     * advances time. tearDown resets the plugins so other tests keep real schedulers.
     */
    private val scheduler = TestScheduler()

    @Before
    fun setUp() {
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
    }

    @Test
    fun retriesWithDelayThenGivesUp() {
        var attempts = 0
        val error = IOException()
        // The error supplier runs once per subscription, so attempts counts the tries.
        val test = Observable.error<Int> { attempts++; error }
            .retryWhen(ObservableRetryDelay(3, 1000L) { it is IOException })
            .test()
        assertEquals(1, attempts)
        scheduler.advanceTimeBy(999, TimeUnit.MILLISECONDS)
        assertEquals(1, attempts) // waits the whole delay
        scheduler.advanceTimeBy(1, TimeUnit.MILLISECONDS)
        assertEquals(2, attempts)
        // Ten seconds covers the two remaining 1000 ms delays.
        scheduler.advanceTimeBy(10, TimeUnit.SECONDS)
        assertEquals(4, attempts) // first try plus 3 retries
        // The subscriber gets the same error instance the last try threw.
        test.assertError(error)
    }

    @Test
    fun refusedErrorFailsAtOnce() {
        var attempts = 0
        Observable.error<Int> { attempts++; IllegalStateException() }
            .retryWhen(ObservableRetryDelay(3, 1000L) { it is IOException })
            .test()
            .assertError(IllegalStateException::class.java)
        assertEquals(1, attempts)
    }
}
