/*
 * Holds a read-only snapshot of a photovoltaic station: status flags, today's and total
 * generation, equivalent trees, update time and optional names.
 */
package com.pritezo.fitcloud.sdk.v2.model.special

/**
 * As a data class, its equals, hashCode and copy cover every constructor field, including both
 * nullable names.
 */
data class FcPhotovoltaicStation(
        /**
         * False indicating that there is no data
         */
        val hasData: Boolean,
        val isValid: Boolean,
        val isFault: Boolean,
        val todayPowerGeneration: Float,
        val totalPowerGeneration: Float,
        val equivalentPlantTrees: Int,
        val updateTime: Long,
        val masterName: String? = null,
        val stationName: String? = null,
)
