/*
 * Builds sleep records from status samples in two stages. Each frame's samples go to frameSamples
 * and move to samples only at frame end, so a frame cut short adds nothing. onFinish turns samples
 * into items and stores a record. Without mergeFrames it runs at every frame end; with mergeFrames
 * it runs once, when the runner calls it after all data.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

import com.pritezo.fitcloud.sdk.v2.model.data.FcSleepData
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import com.pritezo.fitcloud.sdk.v2.protocol.data.DataDecodeRunner
import java.util.GregorianCalendar

/**
 * Old protocol: periodic items of one status byte (1 deep, 2 light, 3 awake), each covering the 5
 * minutes before its time. New protocol: 5-byte items, 4-byte time then status, each status
 * holding from the previous sample. Each frame gives one FcSleepData, or with [mergeFrames] all
 * frames together give one, at the first frame's time.
 */
class SleepDecoder(private val newProtocol: Boolean, private val mergeFrames: Boolean) : PacketDecoder<FcSleepData>() {

    override val itemSize: Int = if (newProtocol) 5 else 1

    private val calendar = GregorianCalendar()
    /**
     * -1 until the first frame starts; with mergeFrames only that first frame sets it, and later
     * frames keep it.
     */
    private var timestamp = -1L
    /**
     * Samples of completed frames still waiting for onFinish.
     */
    private val samples = ArrayList<DataDecodeRunner.SleepSample>()
    private var frameSamples = ArrayList<DataDecodeRunner.SleepSample>()

    override fun onFrameStart(timestamp: Long) {
        if (this.timestamp < 0 || !mergeFrames) this.timestamp = timestamp
        frameSamples = ArrayList()
    }

    override fun decodeItem(itemTimestamp: Long, itemPacket: ByteArray) {
        frameSamples.add(if (newProtocol) {
            // The status byte is taken as signed here, unlike the 0xFF-masked values in other
            // decoders.
            DataDecodeRunner.SleepSample(AssistInfoPacketParser.parseTimestamp(itemPacket, 0, calendar), itemPacket[4].toInt())
        } else {
            DataDecodeRunner.SleepSample(itemTimestamp, itemPacket[0].toInt())
        })
    }

    override fun onFrameEnd() {
        samples.addAll(frameSamples)
        // Emits this frame's record at once and empties samples; the runner's final onFinish then
        // sees only samples from completed frames that were not yet emitted.
        if (!mergeFrames) onFinish()
    }

    override fun onFinish() {
        // The new protocol goes through the checked builder; a null result means no record is
        // stored.
        val items = if (newProtocol) SleepItemDecoder.buildSleepItemsChecked(samples) else SleepItemDecoder.buildSleepItems(samples)
        if (items != null) data.add(FcSleepData(timestamp, items))
        // Cleared whether or not a record was stored, so the next record starts from no samples.
        samples.clear()
    }
}
