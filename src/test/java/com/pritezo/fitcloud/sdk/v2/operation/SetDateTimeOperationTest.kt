/*
 * Checks that SetDateTimeOperation treats its month as one-based, even when it moves the time
 * forward by how long the operation waited before being sent.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar
import java.util.GregorianCalendar

class SetDateTimeOperationTest {

    @Test
    fun queueWaitCompensationKeepsTheOneBasedMonth() {
        // January 31st: read as a 0-based month it would roll over into March.
        val operation = SetDateTimeOperation(2026, 1, 31, 12, 0, 0)
        // Waiting more than a second makes getSend add the elapsed time. The seconds therefore
        // reach at least 1, while the date stays January 31st.
        Thread.sleep(1100)
        val packet = operation.getSend()
        val calendar = GregorianCalendar()
        AssistInfoPacketParser.parseTimestamp(packet.keyData!!, 0, calendar)
        assertEquals(2 to 1, packet.cmdId to packet.keyId)
        assertEquals(
            listOf(2026, Calendar.JANUARY, 31, 12, 0),
            listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE).map { calendar[it] }
        )
        assertEquals(true, calendar[Calendar.SECOND] >= 1)
    }
}
