/*
 * Groups timed sleep samples into sleep items, each a run of samples with the same status plus a
 * start and end time. buildSleepItems sorts the list, trims status 3 samples from both ends, opens
 * each item five minutes before its first sample, then closes or fills the gaps between items.
 * buildSleepItemsChecked keeps the given order, removes or skips out-of-order samples and starts
 * each item at the preceding sample's time. Both may change the caller's list in place, so it must
 * be mutable, and both return null when the input is too short.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data.decode;

import androidx.annotation.Nullable;

import com.pritezo.fitcloud.sdk.v2.model.data.FcSleepItem;
import com.pritezo.fitcloud.sdk.v2.protocol.data.DataDecodeRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class SleepItemDecoder {
    /**
     * 300000 ms, taken off a run's first sample time so that a lone sample still gives a
     * five-minute item.
     */
    public static final long FIVE_MINUTES_MILLIS = 1000 * 60 * 5;

    @Nullable
    public static List<FcSleepItem> buildSleepItems(List<DataDecodeRunner.SleepSample> samples) {

        if (samples == null || samples.size() <= 0) {
            return null;
        }
        // Sorting in place makes the runs and gaps below depend on time alone, not on the order
        // the samples arrived in.
        Collections.sort(samples, (o1, o2) -> (int) (o1.timestamp - o2.timestamp));

        // Drop leading and trailing samples with status 3
        while (samples.size() > 0) {
            if (samples.get(0).status == 3) {
                samples.remove(0);
            } else {
                break;
            }
        }
        for (int index = samples.size() - 1; index >= 0; index--) {
            if (samples.get(index).status == 3) {
                samples.remove(index);
            } else {
                break;
            }
        }

        // Reached when every sample had status 3.
        if (samples.size() <= 0) {
            return null;
        }

        List<FcSleepItem> items = new ArrayList<>();
        FcSleepItem item = null;
        for (int index = 0; index < samples.size(); index++) {
            DataDecodeRunner.SleepSample sample = samples.get(index);
            // A status change closes the open item at the previous sample's time. The same status
            // only stretches the item's end to this sample.
            if (item != null) {
                if (item.getStatus() != sample.status) {
                    items.add(item);
                    item = null;
                } else {
                    item.setEndTime(sample.timestamp);
                }
            }
            if (item == null) {
                long sleepStartTime = sample.timestamp - FIVE_MINUTES_MILLIS;
                if (items.size() > 0) {
                    FcSleepItem lastItem = items.get(items.size() - 1);
                    // A gap of up to 15 minutes, or any gap after a status 3 item, is closed by
                    // stretching the last item. A longer gap is taken in by a new status 3 item or
                    // filled by an inserted one. Example: the last item ends at 10:00 and the next
                    // sample is at 10:30 with status 1, so the start is 10:25 and a status 3 item
                    // from 10:00 to 10:25 is added.
                    if (sleepStartTime >= lastItem.getEndTime()) {
                        if (sleepStartTime - lastItem.getEndTime() <= 15 * 60 * 1000 || lastItem.getStatus() == 3) {
                            lastItem.setEndTime(sleepStartTime);
                        } else {
                            if (sample.status == 3) {
                                sleepStartTime = lastItem.getEndTime();
                            } else {
                                items.add(new FcSleepItem(3, lastItem.getEndTime(), sleepStartTime));
                            }
                        }
                    } else {
                        // Overlap case: a sample at 10:03 after an item ending at 10:00 would
                        // start at 9:58, so the item starts at 10:00 instead.
                        sleepStartTime = lastItem.getEndTime();
                    }
                }
                item = new FcSleepItem(sample.status, sleepStartTime, sample.timestamp);
            }
            // Only the last index flushes the open item, because otherwise items are added only on
            // a status change.
            if (index == samples.size() - 1) {
                // last
                items.add(item);
            }
        }

        return items;
    }

    @Nullable
    public static List<FcSleepItem> buildSleepItemsChecked(List<DataDecodeRunner.SleepSample> samples) {
        if (samples == null || samples.size() <= 1) {
            return null;
        }
        List<FcSleepItem> items = new ArrayList<>();
        FcSleepItem item = null;
        // Starts at 1 because each sample is paired with its predecessor. The first sample's time
        // is used but its status never is.
        for (int index = 1; index < samples.size(); index++) {
            DataDecodeRunner.SleepSample sample = samples.get(index);
            DataDecodeRunner.SleepSample preSample = samples.get(index - 1);
            // After a removal the index steps back, so the next sample is compared with the same
            // predecessor. An equal timestamp is skipped but stays in the list and becomes the
            // next predecessor.
            if (sample.timestamp < preSample.timestamp) {
                Timber.w("parserNewOneSleepData wrong sleep timestamp:%d and remove it", sample.timestamp);
                samples.remove(index);
                index--;
                continue;
            } else if (sample.timestamp == preSample.timestamp) {
                Timber.w("parserNewOneSleepData wrong sleep timestamp:%d and skip it", sample.timestamp);
                continue;
            }

            if (item != null) {
                if (item.getStatus() != sample.status) {
                    items.add(item);
                    item = null;
                } else {
                    item.setEndTime(sample.timestamp);
                }
            }
            if (item == null) {
                // The item spans from the preceding sample's time, so a new item begins at the end
                // time of the item closed just before it.
                item = new FcSleepItem(sample.status, preSample.timestamp, sample.timestamp);
            }
        }
        // The open segment ends the list, also when the final sample was skipped or removed.
        if (item != null) {
            items.add(item);
        }

        return items;
    }
}
