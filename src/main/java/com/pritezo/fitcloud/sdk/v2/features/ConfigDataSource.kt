/*
 * A single release hook through which feature parts are torn down together with the connector.
 */
package com.pritezo.fitcloud.sdk.v2.features

/**
 * A feature part that holds subscriptions for the connector's lifetime; the connector releases it
 * when it is released.
 */
interface ConfigDataSource {
    fun release()
}
