package com.pritezo.fitcloud.sdk.v2.model.special

/**
 * Exercise goal value of specified timestamp
 *
 * @param step target step count
 * @param distance target distance
 * @param calorie target calorie
 * @param timestamp timestamp for which the goal is valid
 */
data class FcExerciseGoal(
    val step: Int,
    val distance: Int,
    val calorie: Int,
    val timestamp: Long,
)
