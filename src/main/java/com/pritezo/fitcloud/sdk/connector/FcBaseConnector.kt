/*
 * Owns at most one BLE link, held in a Session from the connection attempt to its end.
 * startSession connects, openQueue wraps the write and notify characteristics in an
 * FcProtocolQueue, and onLinkUp publishes incoming packets and chains the pre-connected operations
 * before CONNECTED. Every operation goes through enqueue into a priority queue. drain hands one
 * Task at a time to a single worker thread, and the task's semaphore, through finished, frees the
 * turn. Session swaps, state changes and retries happen under lock, and callbacks from an ended
 * session fail an identity check and are dropped.
 */
package com.pritezo.fitcloud.sdk.connector

import android.bluetooth.BluetoothDevice
import com.polidea.rxandroidble3.RxBleConnection
import com.polidea.rxandroidble3.RxBleDevice
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.fitcloud.sdk.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.core.FcCore
import com.pritezo.fitcloud.sdk.core.FcGattUuids
import com.pritezo.fitcloud.sdk.exception.FcAuthException
import com.pritezo.fitcloud.sdk.protocol.FcMessageHandler
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.semaphore.FcReleaseSemaphore
import com.pritezo.fitcloud.sdk.util.ObservableRetryStrategy
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.PriorityQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * The link to one watch: connects, runs the registered pre-connected operations in order (state
 * [FcConnectorState.PRE_CONNECTED]) and then reports [FcConnectorState.CONNECTED]; runs
 * operations one at a time, the higher priority first; reconnects after a lost link, sooner when
 * [FcCore.setReConnectFrequent] is on.
 *
 * GATT: the phone writes frames to [FcGattUuids.WRITE] and receives frames as notifications of
 * [FcGattUuids.NOTIFY] (framing in [FcProtocolQueue]).
 */
class FcBaseConnector private constructor(builder: Builder) {

    companion object {
        private const val TAG = "Fc#BaseConnector"

        /**
         * Each piece write blocks its caller until the device acknowledges it; a write that stalls
         * this long fails with a TimeoutException.
         */
        private const val WRITE_TIMEOUT_SECONDS = 5L

        /** A link not up within this time counts as lost (Android itself may never give up). */
        private const val CONNECT_TIMEOUT_SECONDS = 30L

        /** ATT header bytes in each write. */
        private const val ATT_OVERHEAD = 3

        /**
         * First delay before reconnecting after a lost link, doubled for each failed attempt, at most
         * [RETRY_MAX_DOUBLINGS] times (so up to 16 times as long).
         */
        private const val RETRY_DELAY_MS = 5000L
        /**
         * Used as the base instead of RETRY_DELAY_MS while reconnect-frequent is on, giving delays
         * of 1, 2, 4, 8 and then 16 seconds.
         */
        private const val RETRY_DELAY_FREQUENT_MS = 1000L
        private const val RETRY_MAX_DOUBLINGS = 4
    }

    class Builder(internal val core: FcCore) {
        internal var maxBatchSize = 20
        internal var testStrictMode = false
        internal var testDeviceNameRegex: String? = null
        internal var messageHandler: FcMessageHandler<*>? = null

        /** Largest piece written at once. */
        fun setMaxBatchSize(maxBatchSize: Int): Builder {
            this.maxBatchSize = maxBatchSize
            return this
        }

        /** In strict mode a device whose name does not match [setTestDeviceNameRegex] is refused. */
        fun setTestStrictMode(testStrictMode: Boolean): Builder {
            this.testStrictMode = testStrictMode
            return this
        }

        fun setTestDeviceNameRegex(testDeviceNameRegex: String?): Builder {
            this.testDeviceNameRegex = testDeviceNameRegex
            return this
        }

        /** Turns incoming packets into the items of [observerMessage]. */
        fun setMessageHandler(messageHandler: FcMessageHandler<*>): Builder {
            this.messageHandler = messageHandler
            return this
        }

        fun build(): FcBaseConnector {
            return FcBaseConnector(this)
        }
    }

    private val core = builder.core
    private val maxBatchSize = builder.maxBatchSize
    private val testStrictMode = builder.testStrictMode
    private val testDeviceNameRegex = builder.testDeviceNameRegex
    private val messageHandler = builder.messageHandler

    /**
     * Publish subjects replay nothing, so a late subscriber should read state for the current
     * value; toSerialized keeps emissions from different threads from overlapping.
     */
    private val stateSubject: Subject<FcConnectorState> = PublishSubject.create<FcConnectorState>().toSerialized()
    private val errorSubject: Subject<FcConnectorError> = PublishSubject.create<FcConnectorError>().toSerialized()
    private val messageSubject: Subject<Any> = PublishSubject.create<Any>().toSerialized()
    private val packetSubject: Subject<FcProtocolPacket> = PublishSubject.create<FcProtocolPacket>().toSerialized()

    /**
     * Each entry is queued afresh on every link, so a registration made while a link is up applies
     * from the next link.
     */
    private val preConnectedOperations = ArrayList<Pair<FcProtocolOperation<*>, ObservableRetryStrategy?>>()

    /** Guards the fields below and every state change. */
    private val lock = Any()
    private var target: RxBleDevice? = null
    /**
     * Non-null from startSession until endSession, the attempt included; callbacks compare their
     * session to it by identity to drop events of an ended one.
     */
    private var session: Session? = null
    private var retryDisposable: Disposable? = null
    /**
     * Counts attempts since the last link came up or the last connect call; it picks the doubling
     * of the next retry delay.
     */
    private var retryCount = 0

    /** Runs the operations; one thread at most, ended when idle. */
    private val worker = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue()) { runnable ->
        Thread(runnable, "FcBaseConnector").apply { isDaemon = true }
    }.apply { allowCoreThreadTimeOut(true) }
    /**
     * Smallest rank first, then smallest order. It holds waiting tasks only; the task handed to
     * the worker moves to running.
     */
    private val tasks = PriorityQueue<Task<*>>(11, compareBy<Task<*>>({ it.rank }, { it.order }))
    /**
     * At most one task runs at a time, and only finished clears this.
     */
    private var running: Task<*>? = null
    private var nextOrder = 0L

    @Volatile
    var state: FcConnectorState = FcConnectorState.DISCONNECTED
        private set

    @Volatile
    var disconnectedReason: FcDisconnectedReason = FcDisconnectedReason.NONE
        private set

    /** When the next reconnection attempt is due (System.currentTimeMillis()), 0 when none is. */
    @Volatile
    var nextRetryTime: Long = 0L
        private set

    /** The device of the link, null while no link is up. */
    val device: BluetoothDevice?
        get() = synchronized(lock) {
            // Enum order makes >= PRE_CONNECTED mean the link is up, so during CONNECTING this is
            // null although a session exists.
            if (state >= FcConnectorState.PRE_CONNECTED) session?.device?.bluetoothDevice else null
        }

    /** One link, from the connection attempt to its end. */
    private class Session(val device: RxBleDevice) {
        val disposables = CompositeDisposable()

        /**
         * Set once onLinkUp adopts the link; until then enqueue refuses operations for the
         * session.
         */
        @Volatile
        var queue: FcProtocolQueue? = null
    }

    /**
     * Adds an operation run on every link before CONNECTED, in registration order. A failure is
     * retried through a fresh function of [retryStrategy] (none when null), an FcAuthException
     * never; when the operation fails for good the link is closed and not reconnected.
     */
    fun registerPreConnectedOperation(operation: FcProtocolOperation<*>, retryStrategy: ObservableRetryStrategy?) {
        synchronized(lock) {
            preConnectedOperations.add(operation to retryStrategy)
        }
    }

    /**
     * Queues the operation when subscribed. It runs once CONNECTED, alone, ordered by its
     * priority; disposing removes it or stops it. Fails with BleDisconnectedException when no link
     * is up or the link is lost.
     */
    fun <T : Any> operation(operation: FcProtocolOperation<T>): Observable<T> {
        return enqueue(operation, false)
    }

    fun observerState(): Observable<FcConnectorState> = stateSubject

    fun observerError(): Observable<FcConnectorError> = errorSubject

    /** What the message handler makes of incoming packets, and what [sendMessage] adds. */
    fun observerMessage(): Observable<Any> = messageSubject

    fun sendMessage(message: Any) {
        messageSubject.onNext(message)
    }

    /** Every incoming packet. */
    fun observerProtocolPacket(): Observable<FcProtocolPacket> = packetSubject

    fun connect(address: String) {
        connect(core.rxBleClient.getBleDevice(address))
    }

    fun connect(device: BluetoothDevice) {
        connect(core.rxBleClient.getBleDevice(device.address))
    }

    /**
     * Connects to the device. A link or attempt to the same device is kept; one to another device
     * is ended first.
     */
    fun connect(device: RxBleDevice) {
        synchronized(lock) {
            Timber.tag(TAG).i("connect %s", device.macAddress)
            val current = session
            if (current != null && current.device.macAddress.equals(device.macAddress, true)) return
            // Switching devices ends the old session without a retry, so the old device is not
            // reconnected later.
            current?.let { endSession(it, FcDisconnectedReason.DISCONNECT_CLOSE, false) }
            target = device
            retryCount = 0
            startSession()
        }
    }

    /**
     * Ends the link or the attempt in progress, with this reason; no reconnection follows.
     */
    fun disconnect(reason: FcDisconnectedReason) {
        synchronized(lock) {
            Timber.tag(TAG).i("disconnect %s", reason)
            // Cancelled first so that a pending retry timer cannot start an attempt after this
            // call.
            cancelRetry()
            val current = session
            if (current != null) {
                endSession(current, reason, false)
            } else {
                disconnectedReason = reason
            }
        }
    }

    /**
     * Connects again to the last device, unless a link or attempt is under way.
     */
    fun reconnect() {
        synchronized(lock) {
            if (session == null && target != null) {
                retryCount = 0
                startSession()
            }
        }
    }

    /**
     * Ends the link; the connector can connect again afterwards.
     */
    fun close() {
        disconnect(FcDisconnectedReason.DISCONNECT_CLOSE)
    }

    /**
     * Ends the link for good.
     */
    fun release() {
        close()
        // After shutdown the worker rejects tasks, and drain fails each rejected task instead of
        // running it.
        worker.shutdown()
        stateSubject.onComplete()
        errorSubject.onComplete()
        messageSubject.onComplete()
        packetSubject.onComplete()
    }

    private fun setState(newState: FcConnectorState) {
        if (state != newState) {
            Timber.tag(TAG).i("state %s", newState)
            state = newState
            stateSubject.onNext(newState)
        }
    }

    private fun cancelRetry() {
        retryDisposable?.dispose()
        retryDisposable = null
        // Zero tells a timer that has already fired but is waiting for the lock that it was
        // cancelled.
        nextRetryTime = 0L
    }

    /** Called with the lock held. */
    private fun startSession() {
        cancelRetry()
        val device = target ?: return
        val current = Session(device)
        session = current
        setState(FcConnectorState.CONNECTING)
        // The link lives as long as this subscription. The timer timeout covers only the first
        // item, the ready queue. Setup slower than CONNECT_TIMEOUT_SECONDS fails with a
        // TimeoutException into onLinkError and is retried, while Observable.never disables the
        // timeout afterwards.
        current.disposables.add(
            device.establishConnection(false)
                .flatMap { openQueue(current, it) }
                .timeout(Observable.timer(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) { Observable.never<Unit>() }
                .subscribe({ onLinkUp(current, it) }, { onLinkError(current, it) })
        )
    }

    private fun openQueue(current: Session, connection: RxBleConnection): Observable<FcProtocolQueue> {
        // Requests room for one full piece plus the ATT header; a failed request falls back to 23,
        // the smallest ATT MTU. Pieces are min(maxBatchSize, mtu - 3): the default 20 gives 20,
        // while maxBatchSize 244 with a granted MTU of 185 gives 182.
        return connection.requestMtu(maxBatchSize + ATT_OVERHEAD)
            .onErrorReturnItem(23)
            .flatMapObservable { mtu ->
                connection.setupNotification(FcGattUuids.NOTIFY).map { notifications ->
                    val queue = FcProtocolQueue({ piece ->
                        connection.writeCharacteristic(FcGattUuids.WRITE, piece)
                            .timeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                            .blockingGet()
                    }, minOf(maxBatchSize, mtu - ATT_OVERHEAD))
                    current.disposables.add(notifications.subscribe(queue::onNotification) {})
                    queue
                }
            }
    }

    private fun onLinkUp(current: Session, queue: FcProtocolQueue) {
        synchronized(lock) {
            // A link that comes up after its session was ended or replaced is closed at once and
            // not adopted.
            if (session !== current) {
                queue.close(disconnectedError())
                return
            }
            current.queue = queue
            // A link that came up resets the backoff, so the next loss waits only the first delay
            // again.
            retryCount = 0
            current.disposables.add(queue.receiveProtocolPacket().subscribe { packet ->
                packetSubject.onNext(packet)
                // A handler exception is logged and yields no message, so one bad packet does not
                // end the subscription.
                val message = try {
                    messageHandler?.handleMessage(packet)
                } catch (e: Exception) {
                    Timber.tag(TAG).w(e, "message handler failed")
                    null
                }
                if (message != null) messageSubject.onNext(message)
            })
            val regex = testDeviceNameRegex
            if (testStrictMode && regex != null && !(current.device.name ?: "").matches(Regex(regex))) {
                // A refused device is handled like a failed pre-connected operation: an error
                // event, DISCONNECT_PRE_CONNECT_FAILED and no retry.
                failPreConnected(current, IllegalStateException("device name does not match $regex"))
                return
            }
            setState(FcConnectorState.PRE_CONNECTED)
            // Each step is lazy, so concat queues an operation only after the previous one has
            // completed, keeping registration order. Each retry subscribes again and queues a new
            // task. The map rethrows an FcAuthException, which errors the stream the strategy sees
            // instead of feeding it a retry signal.
            val steps = preConnectedOperations.map { (operation, strategy) ->
                @Suppress("UNCHECKED_CAST")
                val run = enqueue(operation as FcProtocolOperation<Any>, true)
                (if (strategy == null) run else run.retryWhen { errors ->
                    strategy.create().apply(errors.map { if (it is FcAuthException) throw it else it })
                }).ignoreElements()
            }
            // With nothing registered, concat completes at once and the link goes straight to
            // CONNECTED.
            current.disposables.add(Completable.concat(steps).subscribe({
                synchronized(lock) {
                    // The identity check stops a late completion from marking a newer session
                    // CONNECTED.
                    if (session === current) setState(FcConnectorState.CONNECTED)
                }
                // Starts the normal operations that drain held back during PRE_CONNECTED.
                drain()
            }, { failPreConnected(current, it) }))
        }
    }

    private fun failPreConnected(current: Session, error: Throwable) {
        synchronized(lock) {
            // A lost link is reported through onLinkError.
            if (session !== current || error is BleDisconnectedException) return
            Timber.tag(TAG).w(error, "pre-connected operation failed")
            errorSubject.onNext(FcConnectorError(error))
            endSession(current, FcDisconnectedReason.DISCONNECT_PRE_CONNECT_FAILED, false)
        }
    }

    private fun onLinkError(current: Session, error: Throwable) {
        synchronized(lock) {
            if (session !== current) return
            Timber.tag(TAG).w(error, "link lost")
            errorSubject.onNext(FcConnectorError(error))
            // A connection timeout from startSession ends here too, so it counts as a lost link
            // and is retried.
            endSession(current, FcDisconnectedReason.DISCONNECT_LOST, true)
        }
    }

    /** Called with the lock held. */
    private fun endSession(current: Session, reason: FcDisconnectedReason, retry: Boolean) {
        // Cleared first, so callbacks of this session that arrive from now on fail their identity
        // checks.
        session = null
        disconnectedReason = reason
        val error = disconnectedError()
        current.queue?.close(error)
        // Disposing drops the BLE connection, the notification and packet subscriptions, and any
        // pre-connected chain still under way.
        current.disposables.dispose()
        setState(FcConnectorState.DISCONNECTED)
        if (retry) {
            val base = if (core.isReConnectFrequent()) RETRY_DELAY_FREQUENT_MS else RETRY_DELAY_MS
            // With RETRY_DELAY_MS, retryCount 0 gives 5000 ms, 1 gives 10000, 2 gives 20000 and 3
            // gives 40000; 4 or more stay at 80000 because the shift is capped.
            val delay = base shl minOf(retryCount, RETRY_MAX_DOUBLINGS)
            retryCount++
            nextRetryTime = System.currentTimeMillis() + delay
            retryDisposable = Completable.timer(delay, TimeUnit.MILLISECONDS).subscribe {
                synchronized(lock) {
                    // Acts only if no session has started meanwhile and no cancel has zeroed
                    // nextRetryTime.
                    if (session == null && nextRetryTime != 0L) startSession()
                }
            }
        }
        // The operations of the link fail last, so their observers see the connector's new state.
        val ended = ArrayList<Task<*>>()
        tasks.removeAll { task -> (task.session === current).also { if (it) ended.add(task) } }
        // The running task stays in running; failing it releases its semaphore, and finished then
        // clears the slot and drains.
        running?.takeIf { it.session === current }?.let { ended.add(it) }
        ended.forEach { it.fail(error) }
    }

    private fun disconnectedError(): BleDisconnectedException {
        return BleDisconnectedException(target?.macAddress ?: "", -1)
    }

    private fun <T : Any> enqueue(operation: FcProtocolOperation<T>, preConnected: Boolean): Observable<T> {
        return Observable.create { emitter ->
            val task = synchronized(lock) {
                val current = session
                val queue = current?.queue
                // No session, or a session still CONNECTING without a queue, fails the
                // subscription at once instead of waiting.
                if (current == null || queue == null) {
                    null
                } else {
                    // During PRE_CONNECTED a normal task is accepted but held in tasks until
                    // CONNECTED.
                    Task(operation, emitter, current, queue, preConnected).also { tasks.add(it) }
                }
            }
            if (task == null) {
                emitter.tryOnError(disconnectedError())
                return@create
            }
            emitter.setCancellable { task.cancel() }
            drain()
        }
    }

    /** Starts the next waiting task unless one is running; before CONNECTED only pre-connected ones. */
    private fun drain() {
        val next = synchronized(lock) {
            if (running != null) return
            val head = tasks.peek() ?: return
            // Pre-connected tasks have the smallest rank and sit at the head, so when the head is
            // not one, none is waiting, and normal tasks wait for CONNECTED.
            if (!head.preConnected && state != FcConnectorState.CONNECTED) return
            tasks.poll()
            running = head
            head
        }
        try {
            // start runs later on the worker thread, where protectedRun may block while sending,
            // so the calling thread is not held.
            worker.execute { next.start() }
        } catch (e: Exception) {
            // Rejection happens once release has shut the worker down. Failing the task releases
            // its semaphore, so finished drains the next task, which is failed the same way.
            next.fail(e)
        }
    }

    private fun finished(task: Task<*>) {
        synchronized(lock) {
            // The identity check keeps a late release from an earlier task from clearing the slot
            // of a task started since.
            if (running === task) running = null
        }
        drain()
    }

    private inner class Task<T : Any>(
        val operation: FcProtocolOperation<T>,
        val emitter: ObservableEmitter<T>,
        val session: Session,
        val queue: FcProtocolQueue,
        val preConnected: Boolean
    ) {
        /** Pre-connected tasks first, then higher priorities, then in order of arrival. */
        val rank = if (preConnected) Int.MIN_VALUE else -operation.definedPriority().ordinal
        /**
         * Together with rank: ordinals 0, 1 and 2 give ranks 0, -1 and -2, so ordinal 2 runs
         * first. Pre-connected tasks at Int.MIN_VALUE precede all others, and equal ranks run by
         * this arrival number, which is taken under lock.
         */
        val order = nextOrder++
        private val semaphore = FcReleaseSemaphore { finished(this) }

        @Volatile
        private var inner: Disposable? = null

        fun start() {
            // A task disposed while it was waiting only frees its turn.
            if (emitter.isDisposed) {
                semaphore.release()
                return
            }
            // protectedRun runs synchronously inside subscribe on the worker thread. doFinally
            // frees the turn when the result ends or is disposed, even if the operation never
            // released the semaphore.
            val disposable = Observable.create<T> { operation.protectedRun(it, semaphore, queue) }
                .doFinally { semaphore.release() }
                .subscribe({ emitter.onNext(it) }, { emitter.tryOnError(it) }, { emitter.onComplete() })
            inner = disposable
            // If the subscriber disposed during subscribe, cancel found inner still null, so the
            // dispose happens here.
            if (emitter.isDisposed) disposable.dispose()
        }

        fun cancel() {
            synchronized(lock) { tasks.remove(this) }
            inner?.dispose()
        }

        fun fail(error: Throwable) {
            emitter.tryOnError(error)
            inner?.dispose()
            semaphore.release()
        }
    }
}
