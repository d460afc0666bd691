/*
 * Exposes a sleep segment's status and start/end times to SleepCalculateHelper.
 */
package com.pritezo.fitcloud.sdk.v2.utils;

public interface ICalculateSleepItem {
    int getCalculateStatus();

    long getCalculateStartTime();

    long getCalculateEndTime();
}
