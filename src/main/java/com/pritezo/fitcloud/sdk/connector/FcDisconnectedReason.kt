package com.pritezo.fitcloud.sdk.connector

/**
 * Why the last link ended. Only after [DISCONNECT_LOST] does the connector reconnect on its own.
 */
enum class FcDisconnectedReason {
    /** No link has ended yet. */
    NONE,

    /** The link was lost or could not be made. */
    DISCONNECT_LOST,

    /** A pre-connected operation failed for good, or the device was refused. */
    DISCONNECT_PRE_CONNECT_FAILED,

    /** Closed by close() or release(). */
    DISCONNECT_CLOSE,

    /** Disconnected by the app for now. */
    DISCONNECT_TEMPORARY,

    /** Disconnected for a firmware upgrade. */
    DISCONNECT_DFU
}
