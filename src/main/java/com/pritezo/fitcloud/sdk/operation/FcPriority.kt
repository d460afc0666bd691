/*
 * Two levels for ordering waiting operations in the connector's queue.
 */
package com.pritezo.fitcloud.sdk.operation

/**
 * Queue priority of an operation: HIGH runs ahead of NORMAL ones that are still waiting.
 */
enum class FcPriority {
    NORMAL,
    HIGH
}
