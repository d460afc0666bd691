package com.pritezo.fitcloud.sdk.v2.model.settings.gps

import android.net.Uri

/**
 * GPS Epo data info.
 * @param currentTime Current time.
 * @param epoTime Epo data sync time.
 * @param epoUris Epo URIs.
 */
data class FcGpsEpoInfo(
    val currentTime: Long,
    val epoTime: Long?,
    val epoUris: List<Uri>
)
