/*
 * Declaration order matters: the connector compares states with >=, so a new constant must be
 * placed according to whether the link is up in that state.
 */
package com.pritezo.fitcloud.sdk.connector

/**
 * Connector states in order: below [PRE_CONNECTED] the link is down or being set up; from
 * [PRE_CONNECTED] on it is up. [CONNECTED] is the last state, reached once every pre-connected
 * operation has succeeded.
 */
enum class FcConnectorState {
    DISCONNECTED,
    CONNECTING,
    PRE_CONNECTED,
    CONNECTED
}
