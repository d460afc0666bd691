/*
 * FcBaseConnector subscribes to NOTIFY and writes to WRITE on every link, so these values must
 * match the characteristics the watch exposes.
 */
package com.pritezo.fitcloud.sdk.core

import java.util.UUID

/**
 * The watch's GATT service and the two characteristics the SDK uses: the phone writes its frames
 * to [WRITE] and receives the watch's frames as notifications of [NOTIFY].
 */
object FcGattUuids {
    @JvmField val SERVICE: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    @JvmField val WRITE: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
    @JvmField val NOTIFY: UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
}
