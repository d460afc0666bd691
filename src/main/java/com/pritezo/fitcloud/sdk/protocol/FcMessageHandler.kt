/*
 * A handler maps each incoming packet to at most one message of type T.
 */
package com.pritezo.fitcloud.sdk.protocol

/**
 * Turns an incoming packet into a message for the connector's message stream, or null when the
 * packet is not a message.
 */
interface FcMessageHandler<T> {
    fun handleMessage(packet: FcProtocolPacket): T?
}
