/*
 * Sends commands to the connected device as protocol packets and passes on inbound messages from
 * the connector after filtering them. Every command builds an FcProtocolPacket from a command
 * byte, a key byte and an optional payload, and returns connector.noResponseOperation for it
 * without waiting for a reply. sendNotification reads from configFeature whether the device
 * supports the new notification protocol, builds the packet on the computation scheduler, and
 * sends it. After an incoming-call notification completes, it also posts a CAMERA_EXIT message
 * through the connector. The payload builders cut strings to fixed byte limits and write lengths
 * and values as fixed-size integer fields.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.connector.FcBaseConnector
import com.pritezo.fitcloud.sdk.connector.noResponseOperation
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageInfo
import com.pritezo.fitcloud.sdk.v2.model.message.FcMessageType
import com.pritezo.fitcloud.sdk.v2.model.message.FcNotificationType
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlin.math.min

internal class MessageControlFeature(
    val connector: FcBaseConnector,
    val configFeature: FcConfigFeature,
) : FcMessageFeature {

    override fun observerMessage(): Observable<FcMessageInfo> {
        // Only messages whose isPublicMessage() is true reach subscribers. All others from the
        // connector are dropped.
        return connector.observerFcMessage()
            .filter { it.isPublicMessage() }
    }

    override fun replayFindPhone(): Completable {
        return connector.noResponseOperation(FcProtocolPacket(0x02, 0x3D))
    }

    override fun replayHangUpSms(success: Boolean): Completable {
        // The payload is one byte: 0 when success is true, -1 (0xFF) when it is false.
        return connector.noResponseOperation(FcProtocolPacket(0x02, 0x96.toByte(), byteArrayOf(if (success) 0 else -1)))
    }

    override fun stopFindPhone(): Completable {
        return connector.noResponseOperation(FcProtocolPacket(0x02, 0x98.toByte()))
    }

    override fun findDevice(): Completable {
        return connector.noResponseOperation(FcProtocolPacket(0x02, 0x3B))
    }

    override fun setCameraStatus(enterCameraApp: Boolean): Completable {
        // The flag is inverted on the wire: entering the camera app sends 0, and anything else
        // sends 1.
        return connector.noResponseOperation(FcProtocolPacket(0x07, 0x02, byteArrayOf(if (enterCameraApp) 0 else 1)))
    }

    override fun setMusicInfo(title: String, artist: String, duration: Long): Completable {
        val titleBytes = title.toByteArray()
        // The limits count encoded bytes, not characters. A 200-byte title is sent as its first
        // 127 bytes.
        val titleLength = min(titleBytes.size, 127)
        val artistBytes = artist.toByteArray()
        val artistLength = min(artistBytes.size, 96)
        // The layout is [titleLen][artistLen][4 duration bytes][title][artist]. For example, a
        // 10-byte title and a 5-byte artist give 21 bytes, with the artist starting at offset 16.
        // The largest payload is 127+96+6 = 229 bytes.
        val bytes = ByteArray(titleLength + artistLength + 6).also {
            it[0] = titleLength.toByte()
            it[1] = artistLength.toByte()
            // Converting the Long with toInt() keeps only its low 32 bits.
            val durationBytes = BytesUtil.int2Bytes(duration.toInt(), true)
            it[2] = durationBytes[0]
            it[3] = durationBytes[1]
            it[4] = durationBytes[2]
            it[5] = durationBytes[3]
            titleBytes.copyInto(it, 6, 0, titleLength)
            artistBytes.copyInto(it, (6 + titleLength), 0, artistLength)
        }
        return connector.noResponseOperation(FcProtocolPacket(0x02, 0x94.toByte(), bytes))
    }

    override fun setMusicState(state: Int, position: Long, speed: Float): Completable {
        // There are 7 bytes: the state's low 8 bits, 4 position bytes, then the speed times 100 as
        // two bytes, high byte first. For example, speed 1.5 gives 150, which is written as 0x00,
        // 0x96. Above 65535, only the low 16 bits remain.
        val bytes = ByteArray(1 + 4 + 2).also {
            it[0] = state.toByte()

            val posBytes = BytesUtil.int2Bytes(position.toInt(), true)
            it[1] = posBytes[0]
            it[2] = posBytes[1]
            it[3] = posBytes[2]
            it[4] = posBytes[3]

            val speedInt = (speed * 100).toInt()
            it[5] = (speedInt shr 8 and 0xFF).toByte()
            it[6] = (speedInt and 0xFF).toByte()
        }
        return connector.noResponseOperation(FcProtocolPacket(0x02, 0x93.toByte(), bytes))
    }

    override fun sendNotification(type: Int, name: String?, content: String?): Completable {
        return Single.fromCallable {
            // fromCallable defers this call, so the device feature flag is read when the
            // Completable is subscribed, not when sendNotification is called.
            buildNotificationPacket(type, name, content, configFeature.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.NEW_NOTIFICATION_PROTOCOL))
        }.subscribeOn(Schedulers.computation())
            .flatMapCompletable {
                connector.noResponseOperation(it)
            }.doOnComplete {
                // This runs only after the send completes. If building or sending fails, no
                // CAMERA_EXIT is posted.
                if (type == FcNotificationType.TELEPHONY_INCOMING) {
                    connector.sendMessage(FcMessageInfo(FcMessageType.CAMERA_EXIT))
                }
            }
    }

    /**
     * Builds the notification packet for the given [type].
     *
     * @param newProtocol  true for the length-prefixed name layout, false for the fixed 20-byte name layout.
     */
    fun buildNotificationPacket(
        type: Int, name: String?, content: String?,
        newProtocol: Boolean
    ): FcProtocolPacket {
        // Null and empty strings both become null, so the copy steps below skip them and their
        // length fields become 0.
        val nameBytes = if (name.isNullOrEmpty()) null else name.toByteArray()
        val contentBytes = if (content.isNullOrEmpty()) null else content.toByteArray()
        val data: ByteArray
        if (newProtocol) {
            // The new layout is [nameLen][name][contentLen high][contentLen low][content]. The
            // name is capped at 64 bytes and the content at 240 minus the name length. For
            // example, a 70-byte name is cut to 64, so the content is capped at 176. Either way,
            // the payload is at most 243 bytes.
            val nameLength = min(64, nameBytes?.size ?: 0)
            val contentLength = min(242 - nameLength - 2, contentBytes?.size ?: 0)
            data = ByteArray(1 + nameLength + 2 + contentLength).also {
                it[0] = nameLength.toByte()
                nameBytes?.copyInto(it, 1, 0, nameLength)
                it[1 + nameLength] = (contentLength shr 8 and 0xFF).toByte()
                it[2 + nameLength] = (contentLength and 0xFF).toByte()
                contentBytes?.copyInto(it, 3 + nameLength, 0, contentLength)
            }
        } else {
            val nameLength = 20
            // The old layout is a fixed 20-byte name field, then a 2-byte big-endian content
            // length, then the content capped at 221 bytes, so the payload is at most 243 bytes.
            val contentLength = min(255 - 34, contentBytes?.size ?: 0)
            data = ByteArray(nameLength + 2 + contentLength).also {
                // Names shorter than 20 bytes are padded with spaces. A null name leaves all 20
                // bytes as zero.
                if (nameBytes != null) {
                    val length = min(20, nameBytes.size)
                    nameBytes.copyInto(it, 0, 0, length)
                    for (i in length until nameLength) {
                        it[i] = ' '.code.toByte()
                    }
                }
                it[20] = (contentLength shr 8 and 0xFF).toByte()
                it[21] = (contentLength and 0xFF).toByte()
                contentBytes?.copyInto(it, 22, 0, contentLength)
            }
        }
        // The notification type is narrowed to a byte and becomes the packet's key.
        return FcProtocolPacket(0x04, type.toByte(), data)
    }
}
