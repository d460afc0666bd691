/*
 * With no reply template, the base class completes the operation as soon as the send returns,
 * emitting nothing.
 */
package com.pritezo.fitcloud.sdk.adapter

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket

/**
 * Sends one packet and completes once the device has acknowledged it.
 */
class FcNoResponseOperation(private val packet: FcProtocolPacket) : FcAbsResponseOperation<Unit>() {

    override fun getSend(): FcProtocolPacket = packet

    override fun getReceive(): FcProtocolPacket? = null
}
