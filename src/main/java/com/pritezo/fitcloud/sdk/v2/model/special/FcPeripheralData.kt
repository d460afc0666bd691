package com.pritezo.fitcloud.sdk.v2.model.special

/**
 * Peripheral data for m-ser implementation
 *
 * @param peripheral Peripheral type
 * @param value m-ser test data value
 */
class FcPeripheralData private constructor(
    val peripheral: FcPeripheral,
    val value: Float
) {

    internal fun toBytes(): ByteArray {
        return when (peripheral) {
            FcPeripheral.BLOOD_GLUCOSE_METER -> {
                ByteArray(4).apply {
                    this[0] = peripheral.type/* interface type */
                    this[1] = 2/* valid data length */
                    (value * 10).toInt().let {
                        // The value is scaled by 10, truncated and sent high byte first. For
                        // example, 7.5 gives 75, sent as 0x00 0x4B.
                        this[2] = (it shr 8 and 0xff).toByte()
                        this[3] = (it and 0xff).toByte()
                    }
                }
            }
            else -> {
                // Only the blood glucose layout is defined; any other peripheral throws.
                throw IllegalArgumentException()
            }
        }
    }

    companion object {
        /**
         * @param value Blood glucose index value
         */
        fun bloodGlucoseMeter(value: Float): FcPeripheralData {
            return FcPeripheralData(FcPeripheral.BLOOD_GLUCOSE_METER, value)
        }

    }

}
