/*
 * One GPS sample: coordinates, altitude, satellite count, elapsed duration and a restart flag.
 */
package com.pritezo.fitcloud.sdk.v2.model.data

class FcGpsItem(
    val duration: Int,
    val lng: Double,
    val lat: Double,
    val altitude: Float,
    val satellites: Int,
    val isRestart: Boolean
)
