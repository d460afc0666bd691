/*
 * Builds protocol packets for notification, advertising, vibration, peripheral, user-card, cricket
 * and photovoltaic commands and hands them to the shared connector. Most setters send one packet
 * and expect no reply. setGgUserInfo passes a reply packet and decodes its first byte with
 * UnsignedByteDecoder, and setGgUserData delegates to ContactSyncOperation. The list-based setters
 * let an encoder split the list into packets that go out as one FcGroupNoResponseOperation.
 * Peripheral traffic runs both ways: observerPeripheralRequest filters and maps the connector's
 * message stream, and answers go back through setPeripheralResponse and setPeripheralData.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.adapter.FcGroupNoResponseOperation
import com.pritezo.fitcloud.sdk.connector.FcBaseConnector
import com.pritezo.fitcloud.sdk.connector.noResponseOperation
import com.pritezo.fitcloud.sdk.connector.singleResponseOperation
import com.pritezo.fitcloud.sdk.exception.FcUnSupportFeatureException
import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.isUnSupportFeature
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralData
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralRequest
import com.pritezo.fitcloud.sdk.v2.model.special.FcPeripheralResponse
import com.pritezo.fitcloud.sdk.v2.model.special.FcPhotovoltaicStation
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketLiveMatch
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketMatchResult
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketUpcomingMatch
import com.pritezo.fitcloud.sdk.v2.operation.ContactSyncOperation
import com.pritezo.fitcloud.sdk.v2.operation.UserQrdInfo
import com.pritezo.fitcloud.sdk.v2.protocol.group.CricketLiveMatchEncoder
import com.pritezo.fitcloud.sdk.v2.protocol.group.CricketMatchResultEncoder
import com.pritezo.fitcloud.sdk.v2.protocol.group.CricketUpcomingMatchEncoder
import com.pritezo.fitcloud.sdk.v2.protocol.group.PhotovoltaicStationEncoder

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

import java.nio.charset.StandardCharsets

import org.json.JSONException
import org.json.JSONObject

/**
 * Each method sends commands through connector; the cricket and photovoltaic setters first return
 * an error for devices flagged as lacking CRICKET_MATCH or PHOTOVOLTAIC.
 */
internal class SpecialFeatureImpl(private val connector: FcBaseConnector, private val configFeature: FcConfigFeature) :
    FcSpecialFeature {

    /**
     * Command-only packet with no payload and no reply expected.
     */
    override fun dismissNotification(): Completable {
        return connector.noResponseOperation(
            FcProtocolPacket(
                2,
                -116
            )
        )
    }

    /**
     * The payload is two bytes: 1 to clear every notification or 0 to clear one, then the index
     * cut to its low byte, so index 300 is sent as 44.
     */
    override fun deleteNotification(deleteAll: Boolean, deleteIndex: Int): Completable {
        return connector.noResponseOperation(
            FcProtocolPacket(
                2,
                -117,
                byteArrayOf(if (deleteAll) 1 else 0, deleteIndex.toByte())
            )
        )
    }

    override fun setCustomAdvertising(values: ByteArray): Completable {
        // Any length other than six throws IllegalArgumentException at call time, before a
        // Completable is even created.
        require(values.size == 6) { "values must be length 6" }
        return connector.noResponseOperation(
            FcProtocolPacket(
                2,
                93,
                values
            )
        )
    }

    /**
     * The filter drops every message that is not a peripheral request, so the mapper's cast never
     * sees another payload type.
     */
    override fun observerPeripheralRequest(): Observable<FcPeripheralRequest> {
        return connector.observerFcMessage()
            .filter(PeripheralRequestFilter)
            .map(PeripheralRequestMapper)
    }

    /**
     * The response type is sent as one byte keeping only its low eight bits; it shares command
     * group 7 with setPeripheralData.
     */
    override fun setPeripheralResponse(response: FcPeripheralResponse): Completable {
        return connector.noResponseOperation(
            FcProtocolPacket(
                7,
                9,
                byteArrayOf(response.responseType.toByte())
            )
        )
    }

    /**
     * The payload is whatever FcPeripheralData.toBytes returns, sent unchanged in one packet.
     */
    override fun setPeripheralData(data: FcPeripheralData): Completable {
        return connector.noResponseOperation(
            FcProtocolPacket(
                7,
                10,
                data.toBytes()
            )
        )
    }

    /**
     * Packs name and eorgName as [nameLength, eorgLength, nameBytes, eorgBytes] and resolves to
     * the unsigned first byte of the reply packet.
     */
    override fun setGgUserInfo(json: String): Single<Int> {
        return try {
            // Invalid JSON or a missing key throws JSONException, which the catch below turns into
            // Single.error rather than letting it reach the caller.
            val jsonObject = JSONObject(json)
            val name = jsonObject.getString("name")
            val eorgName = jsonObject.getString("eorgName")

            // An empty string becomes null here, so its length byte is written as 0 and no bytes
            // are copied for it.
            val nameByte = if (name.isEmpty()) null else name.toByteArray(StandardCharsets.UTF_8)
            val eorgNameByte =
                if (eorgName.isEmpty()) null else eorgName.toByteArray(StandardCharsets.UTF_8)

            val nameSize = nameByte?.size ?: 0
            val eorgNameSize = eorgNameByte?.size ?: 0

            // Example: name "Ann" and eorgName "" give [3, 0, 'A', 'n', 'n']. Each length takes
            // one byte, and toByte keeps only its low eight bits.
            val value = ByteArray(2 + nameSize + eorgNameSize)
            value[0] = nameSize.toByte()
            value[1] = eorgNameSize.toByte()
            if (nameByte != null && nameSize > 0) {
                System.arraycopy(nameByte, 0, value, 2, nameSize)
            }
            if (eorgNameByte != null && eorgNameSize > 0) {
                System.arraycopy(eorgNameByte, 0, value, 2 + nameSize, eorgNameSize)
            }
            // The second packet (group 8, command 2) is the reply counterpart. Its first payload
            // byte is read as 0..255 by UnsignedByteDecoder.
            connector.singleResponseOperation(
                FcProtocolPacket(
                    8,
                    1,
                    value
                ),
                FcProtocolPacket(
                    8,
                    2
                )
            ).map(UnsignedByteDecoder)
        } catch (e: JSONException) {
            Single.error(e)
        }
    }

    /**
     * Parses title, msg and the cusQrds array, then runs ContactSyncOperation. singleOrError fails
     * unless that operation emits exactly one value.
     */
    override fun setGgUserData(json: String): Single<Int> {
        return try {
            val jsonObject = JSONObject(json)
            val crdTitle = jsonObject.getString("title")
            val crdMsg = jsonObject.getString("msg")
            val qrdArray = jsonObject.getJSONArray("cusQrds")
            val cusQrds = ArrayList<UserQrdInfo.CusQrd>(qrdArray.length())
            for (i in 0 until qrdArray.length()) {
                val qrdObj = qrdArray.getJSONObject(i)
                val tagUrl = qrdObj.getString("tagUrl")
                val tagTitle = qrdObj.getString("tagTitle")
                // An entry is dropped only when both tagUrl and tagTitle are empty. An entry with
                // just one of them is kept.
                if (tagUrl.isNotEmpty() || tagTitle.isNotEmpty()) {
                    cusQrds.add(UserQrdInfo.CusQrd(tagUrl, tagTitle))
                }
            }
            connector.operation(
                ContactSyncOperation(
                    UserQrdInfo(
                        crdTitle,
                        crdMsg,
                        cusQrds
                    )
                )
            ).singleOrError()
        } catch (e: JSONException) {
            // Covers a missing field anywhere, including a cusQrds entry that is not an object.
            Single.error(e)
        }
    }

    /**
     * Two bytes: 1 or 0 for enabled, then mode cut to its low byte.
     */
    override fun setVibration(enabled: Boolean, mode: Int): Completable {
        return connector.noResponseOperation(
            FcProtocolPacket(
                2,
                -118,
                byteArrayOf(if (enabled) 1 else 0, mode.toByte())
            )
        )
    }

    override fun setCricketUpcomingMatches(matches: List<FcCricketUpcomingMatch>?): Completable {
        // The support check reads configFeature.deviceInfo when this method is called, not later
        // when the Completable is subscribed.
        if (isUnSupportFeature(configFeature.deviceInfo, FcDeviceInfo.Feature.CRICKET_MATCH)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        // The encoder turns the possibly null list into packets that are sent together as one
        // group. ignoreElements keeps only completion or error.
        val builder = CricketUpcomingMatchEncoder(matches)
        return connector.operation(FcGroupNoResponseOperation(builder.buildPackets()))
            .ignoreElements()
    }

    override fun setCricketLiveMatches(matches: List<FcCricketLiveMatch>?): Completable {
        if (isUnSupportFeature(configFeature.deviceInfo, FcDeviceInfo.Feature.CRICKET_MATCH)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        // Same flow as setCricketUpcomingMatches, using the live-match encoder.
        val builder = CricketLiveMatchEncoder(matches)
        return connector.operation(FcGroupNoResponseOperation(builder.buildPackets()))
            .ignoreElements()
    }

    override fun setCricketMatchesResults(matches: List<FcCricketMatchResult>?): Completable {
        if (isUnSupportFeature(configFeature.deviceInfo, FcDeviceInfo.Feature.CRICKET_MATCH)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        // Same flow as setCricketUpcomingMatches, using the match-result encoder.
        val builder = CricketMatchResultEncoder(matches)
        return connector.operation(FcGroupNoResponseOperation(builder.buildPackets()))
            .ignoreElements()
    }


    /**
     * Only the first two ids are used. A null or short list fills the missing ids with 0.
     */
    override fun setCricketMatchesOrders(orderedMatchIds: List<Long>?): Completable {
        if (isUnSupportFeature(configFeature.deviceInfo, FcDeviceInfo.Feature.CRICKET_MATCH)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        // Two match ids, each followed by its one-based position
        val value = ByteArray(18)
        // Example: [7, 9, 4] sends id 7 at position 1 and id 9 at position 2, and 4 is ignored. An
        // empty list sends 0 and 0, still with positions 1 and 2.
        val first = orderedMatchIds?.getOrNull(0) ?: 0L
        val second = orderedMatchIds?.getOrNull(1) ?: 0L
        // Positions are fixed, not taken from the list; the +1 below turns them into 1 and 2.
        val firstIndex = 0
        val secondIndex = 1
        // Offsets: bytes 0..7 hold the first id, byte 8 its position, bytes 9..16 the second id,
        // and byte 17 its position.
        System.arraycopy(BytesUtil.long2Bytes(first, true), 0, value, 0, 8)
        value[8] = (firstIndex + 1).toByte()
        System.arraycopy(BytesUtil.long2Bytes(second, true), 0, value, 9, 8)
        value[17] = (secondIndex + 1).toByte()

        // All 18 bytes go out in a single packet with no reply expected.
        return connector.noResponseOperation(
            FcProtocolPacket(
                2,
                -72,
                value
            )
        )
    }

    override fun setPhotovoltaicStations(stations: List<FcPhotovoltaicStation>?): Completable {
        // Gated on PHOTOVOLTAIC, not the CRICKET_MATCH used by the cricket setters.
        if (isUnSupportFeature(configFeature.deviceInfo, FcDeviceInfo.Feature.PHOTOVOLTAIC)) {
            return Completable.error(FcUnSupportFeatureException())
        }
        // The list, null included, is passed to the encoder as is, and its packets are sent as one
        // group.
        val builder = PhotovoltaicStationEncoder(stations)
        return connector.operation(FcGroupNoResponseOperation(builder.buildPackets()))
            .ignoreElements()
    }

}
