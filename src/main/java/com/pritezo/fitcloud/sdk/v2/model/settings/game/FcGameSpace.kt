package com.pritezo.fitcloud.sdk.v2.model.settings.game

/**
 * One game space on the device (reply 2,0x77): the game type, its 3-byte game id, the space id
 * used to push to it (from 0xC0) and its capacity in bytes.
 */
data class FcGameSpace(
    val type: Int,
    val gameId: Int,
    val id: Byte,
    val capacity: Int,
)
