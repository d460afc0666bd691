/*
 * Turns the start reply into the data stream. A first keyData byte of 0x01 sets receiveRawData and
 * switches to the queue's raw data. Any other first byte throws FcGSensorStartFailedException, and
 * null or empty keyData throws FcFormatException.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.exception.FcGSensorStartFailedException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.protocol.serialization.FcProtocolQueue
import io.reactivex.rxjava3.core.ObservableSource
import java.util.concurrent.TimeUnit

internal class GSensorStartResultMapper(private val queue: FcProtocolQueue) :
    (FcProtocolPacket) -> ObservableSource<out ByteArray> {

    override fun invoke(packet: FcProtocolPacket): ObservableSource<out ByteArray> {
        val data = packet.keyData
        if (data != null && data.isNotEmpty()) {
            val state = data[0].toInt()
            if (state == 0x01) {
                queue.receiveRawData = true
                // Long.MAX_VALUE seconds sets no practical time limit, so the stream lasts until
                // it is disposed or fails.
                return queue.receiveProtocolRaw().take(Long.MAX_VALUE, TimeUnit.SECONDS)
            }
            throw FcGSensorStartFailedException()
        } else {
            throw FcFormatException(packet)
        }
    }
}
