/*
 * Gives every sync type a common shape: the runner drives the callbacks and each subclass adds
 * results to data, either per item or at frame end and finish. Subclasses keep state between
 * callbacks, and nothing here clears data, so reusing an instance appends to the results of
 * earlier runs.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

/**
 * Decodes the fixed-size items of one sync type. DataDecodeRunner reads the frames and hands
 * each item over as its own array of [itemSize] bytes.
 */
abstract class PacketDecoder<T> {

    /**
     * Read by the runner each time it makes an item buffer, so it must stay fixed for the whole
     * run.
     */
    abstract val itemSize: Int

    /**
     * Phone time (ms) when decoding started; set by the runner.
     */
    var collectTimestamp: Long = 0

    /**
     * Returned as-is by the runner, which also removes the entries added during a frame cut short.
     */
    val data: MutableList<T> = ArrayList()

    /**
     * [itemTimestamp] is the frame time plus the item index times five minutes; items that carry
     * their own time read it from [itemPacket].
     */
    abstract fun decodeItem(itemTimestamp: Long, itemPacket: ByteArray)

    /**
     * Called before the first item of each non-empty frame.
     */
    open fun onFrameStart(timestamp: Long) {}

    /**
     * Called after the last item of a frame; not called for a frame cut short at the end of data.
     */
    open fun onFrameEnd() {}

    /**
     * Called once after all data.
     */
    open fun onFinish() {}
}
