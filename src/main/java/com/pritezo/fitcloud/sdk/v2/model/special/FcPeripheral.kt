package com.pritezo.fitcloud.sdk.v2.model.special

/**
 * Peripheral type for m-ser implementation
 *
 * @param type The type value defined by protocol
 */
enum class FcPeripheral(val type: Byte) {
    /**
     * This type becomes the first byte written by FcPeripheralData.toBytes.
     */
    BLOOD_GLUCOSE_METER(1)
}
