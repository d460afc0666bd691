/*
 * Decodes an 8-byte frame headed 0x5A 0x5A into three shorts at offsets 2, 4 and 6, passed on in
 * the order y, z, x. Any other frame yields a data object flagged false with zeros.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.util.BytesUtil
import com.pritezo.fitcloud.sdk.v2.model.settings.FcGSensorData

object GSensorDataParser : Function1<ByteArray, FcGSensorData> {
    override fun invoke(it: ByteArray): FcGSensorData {
        return if (it.size == 8 && it[0] == 0x5A.toByte() && it[1] == 0x5A.toByte()) {
            val x = BytesUtil.bytes2Short(it, 2, 2, true)
            val y = BytesUtil.bytes2Short(it, 4, 2, true)
            val z = BytesUtil.bytes2Short(it, 6, 2, true)
            FcGSensorData(true, y, z, x)
        } else {
            FcGSensorData(false, 0, 0, 0)
        }
    }
}
