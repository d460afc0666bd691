package com.pritezo.fitcloud.sdk.connector

/**
 * An error that ended a link or a connection attempt: the link was lost or could not be made, or
 * a pre-connected operation failed for good.
 */
class FcConnectorError(val cause: Throwable)
