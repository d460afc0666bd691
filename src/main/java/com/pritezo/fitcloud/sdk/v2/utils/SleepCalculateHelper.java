/*
 * Totals sleep segments in one pass: awake segments (status 3) before the first other status are
 * ignored, and later awake time counts only once a non-awake segment follows it. Millisecond sums
 * are truncated to seconds, and non-positive segments met after sleep starts are removed from the
 * caller's list.
 */
package com.pritezo.fitcloud.sdk.v2.utils;

import androidx.annotation.NonNull;

import java.util.List;

public class SleepCalculateHelper {

    /**
     * @param items sleep items; items with a non-positive duration are removed from the list
     * @return durations in seconds: [0]:status 1, [1]:status 2, [2]:awake time between sleep
     */
    public static int[] calculateDuration(@NonNull List<? extends ICalculateSleepItem> items) {

        long durationDeep = 0;//ms
        long durationLight = 0;//ms
        long countAwake = 0;//ms
        // Awake time held until a non-awake segment follows; trailing awake time never reaches
        // countAwake.
        long pendingAwake = 0;
        boolean sleepStarted = false;

        for (int i = 0; i < items.size(); i++) {
            ICalculateSleepItem item = items.get(i);
            final int status = item.getCalculateStatus();
            // leading awake items are skipped until the first non-awake item
            if (status != 3 || sleepStarted) {
                sleepStarted = true;
                long diff = item.getCalculateEndTime() - item.getCalculateStartTime();
                if (diff <= 0) {
                    items.remove(i);
                    // Step back so the element shifted into index i is not skipped.
                    i--;
                    continue;
                }
                switch (status) {
                    case 3: {
                        pendingAwake += diff;
                        break;
                    }
                    default: {
                        // Any non-awake status flushes, e.g. statuses 1, 3 (60000 ms), 2 give 60 s
                        // awake; ending on the 3 gives 0.
                        countAwake += pendingAwake;
                        pendingAwake = 0;
                        break;
                    }
                }
                switch (status) {
                    case 1: {
                        durationDeep += diff;
                        break;
                    }
                    case 2: {
                        durationLight += diff;
                        break;
                    }
                }
            }
        }

        // Integer division truncates, e.g. 90500 ms becomes 90 s.
        int deepSecond = (int) (durationDeep / 1000);//ms->s
        int lightSecond = (int) (durationLight / 1000);
        int awakeSecond = (int) (countAwake / 1000);

        int[] result = new int[3];
        result[0] = deepSecond;
        result[1] = lightSecond;
        result[2] = awakeSecond;

        return result;
    }
}
