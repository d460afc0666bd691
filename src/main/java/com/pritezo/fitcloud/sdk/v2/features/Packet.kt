/*
 * Holds one decoded record: its type byte and payload bytes.
 */
package com.pritezo.fitcloud.sdk.v2.features

import androidx.annotation.VisibleForTesting

@VisibleForTesting
internal class Packet(val type: Byte, val data: ByteArray)
