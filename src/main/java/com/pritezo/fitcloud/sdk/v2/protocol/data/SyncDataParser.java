/*
 * Decodes the raw byte chunks of a sync into sport records and GPS tracks. Both parsers run the
 * same state machine one byte at a time. Bytes collect in a 256-byte buffer until the current
 * state has the count it needs; that state then consumes them and sets the next state and count.
 * Each record is an 8-byte frame decoded by DataDecodeRunner, which gives the item count. An
 * optional length byte and SyncHeader follow, then the fixed-size items. After the last item the
 * record is emitted and the machine returns to STATE_START.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.pritezo.fitcloud.sdk.util.BytesUtil;
import com.pritezo.fitcloud.sdk.v2.model.data.FcGpsData;
import com.pritezo.fitcloud.sdk.v2.model.data.FcGpsItem;
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportData;
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportItem;
import com.pritezo.fitcloud.sdk.v2.model.data.FcSyncData;
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Holds no shared state: each call keeps all parsing state in locals.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SyncDataParser {

    /**
     * STATE_START reads the 8-byte frame, STATE_LENGTH reads one header-length byte, STATE_HEADER
     * reads that many header bytes, and STATE_DATA reads one item per pass.
     */
    public static final int STATE_START = 0;
    public static final int STATE_LENGTH = 1;
    public static final int STATE_HEADER = 2;
    public static final int STATE_DATA = 3;

    /**
     * Returns null only when the chunk list is empty; a list made up only of null or empty chunks
     * yields an empty list instead.
     */
    @Nullable
    public static List<FcSportData> parseSportData(@NonNull FcSyncData fcSyncData) {
        List<byte[]> dataList = fcSyncData.getData();
        if (dataList.size() <= 0) {
            return null;
        }
        // Feature 9 adds a sport-type byte at offset 12, making items 13 bytes instead of 12.
        // Feature 24 means each frame is followed by a length byte and an optional header.
        boolean sportTypeSupported = fcSyncData.getDeviceInfo().isSupportFeature(9);
        boolean headerSupported = fcSyncData.getDeviceInfo().isSupportFeature(24);
        List<FcSportData> fcSportDataList = new ArrayList<>(5);

        // 256 bytes covers the largest unit, because a header length comes from one unsigned byte
        // and so is at most 255.
        byte[] dst = new byte[256];
        DataDecodeRunner.Frame frame = null;
        List<FcSportItem> itemList = new ArrayList<>();
        int type = 0;
        int lastDuration = 0;
        float distanceTotal = 0;
        float stepsTotal = 0;
        int caloriesTotal = 0;

        // over counts the bytes gathered into dst so far; dstLen is how many the current mode
        // needs before it runs.
        int over = 0;
        int mode = STATE_START;
        int dstLen = 8;
        SyncHeader header = null;

        int itemLen;
        if (sportTypeSupported) {
            itemLen = 13;
        } else {
            itemLen = 12;
        }

        byte[] src;
        // Parsing state carries across chunks, so a frame, header or item split between two chunks
        // is rebuilt byte by byte.
        for (int i = 0; i < dataList.size(); i++) {
            src = dataList.get(i);
            if (src == null || src.length == 0) {
                continue;
            }
            for (byte next : src) {
                dst[over++] = next;
                if (over == dstLen) {
                    switch (mode) {
                        case STATE_START:
                            frame = DataDecodeRunner.decode(dst, fcSyncData.getType(), null);
                            // With a zero count, mode stays STATE_START and over resets, so the
                            // next 8 bytes are read as a fresh frame.
                            if (frame.count == 0) { //Data is empty
                                Timber.tag("Fc#SyncDataParser").w("Data invalid(empty):type=%d", fcSyncData.getType());
                                break;
                            }
                            if (headerSupported) {
                                mode = STATE_LENGTH;
                                dstLen = 1;
                            } else {
                                mode = STATE_DATA;
                                dstLen = itemLen;
                            }
                            break;
                        case STATE_LENGTH:
                            // Read unsigned. A value of 0 means no header follows and items start
                            // at once; any other value, up to 255, is the header size to collect
                            // next.
                            dstLen = (dst[0] & 0xff);
                            if (dstLen == 0) {
                                mode = STATE_DATA;
                                dstLen = itemLen;
                            } else {
                                mode = STATE_HEADER;
                            }
                            break;
                        case STATE_HEADER:
                            // A header shorter than 6 bytes parses to null, and the record then
                            // falls back to the frame's timestamp with no internal name.
                            header = SyncHeader.parse(dst, dstLen);
                            mode = STATE_DATA;
                            dstLen = itemLen;
                            break;
                        case STATE_DATA:
                            // Item layout: type in bytes 0-1, duration 2-3, calories 4-5, distance
                            // 6-7, steps 8-9, and the sport type at 12 when that is supported.
                            int thisType = BytesUtil.bytes2Int(dst, 0, 2, true);
                            // The first item's type fixes the record's type. Items of another type
                            // are skipped but still advance frame.index.
                            if (type == 0) {
                                type = thisType;
                            }
                            if (type == thisType) {
                                int duration = BytesUtil.bytes2Int(dst, 2, 2, true);
                                int calories = BytesUtil.bytes2Int(dst, 4, 2, true);
                                // Raw values are divided by 1000, so a raw distance of 1500
                                // becomes 1.5; steps are scaled the same way.
                                float distance = BytesUtil.bytes2Int(dst, 6, 2, true) / 1000f;
                                float steps = BytesUtil.bytes2Int(dst, 8, 2, true) / 1000f;

                                caloriesTotal += calories;
                                distanceTotal += distance;
                                stepsTotal += steps;

                                int sportType = 0;
                                if (sportTypeSupported) {
                                    sportType = dst[12] & 0xff;
                                }
                                itemList.add(new FcSportItem(duration, distance, steps, calories, sportType));
                                // The record's duration is the duration of the last kept item, not
                                // a sum of the items.
                                lastDuration = duration;
                            }
                            frame.index++;
                            if (frame.index == frame.count) {
                                // If every item had type 0, the record is dropped and only the
                                // reset below runs.
                                if (type != 0) {
                                    long timestamp;
                                    String internalName;
                                    // A parsed header supplies both the timestamp and the internal
                                    // name, which is the start time as 14 digits followed by the
                                    // hex type.
                                    if (header == null) {
                                        timestamp = frame.timestamp;
                                        internalName = null;
                                    } else {
                                        timestamp = header.timestamp;
                                        internalName = header.toString();
                                    }
                                    FcSportData fcSportData = new FcSportData(timestamp, type,
                                            lastDuration, distanceTotal, stepsTotal, caloriesTotal, itemList, internalName);
                                    fcSportDataList.add(fcSportData);
                                }

                                //reset
                                itemList = new ArrayList<>();
                                // A new list replaces the old one rather than clearing it, so the
                                // list passed to the emitted record is not changed further. All
                                // totals, the header and the mode return to their start values for
                                // the next frame.
                                type = 0;
                                lastDuration = 0;
                                distanceTotal = 0;
                                stepsTotal = 0;
                                caloriesTotal = 0;
                                dstLen = 8;
                                mode = STATE_START;
                                header = null;
                            }
                            break;
                    }
                    over = 0;
                }
            }
        }

        return fcSportDataList;
    }

    /**
     * Uses the same machine, but always expects a length byte after each frame, and every item is
     * 14 bytes. Returns null only for an empty chunk list.
     */
    public static List<FcGpsData> parseGpsData(@NonNull FcSyncData fcSyncData) {
        List<byte[]> dataList = fcSyncData.getData();
        if (dataList.size() <= 0) {
            return null;
        }
        List<FcGpsData> fcGpsDataList = new ArrayList<>(5);

        byte[] dst = new byte[256];
        DataDecodeRunner.Frame frame = null;
        List<FcGpsItem> itemList = new ArrayList<>();

        int over = 0;
        int mode = STATE_START;
        int dstLen = 8;
        SyncHeader header = null;

        int itemLen = 14;

        byte[] src;
        for (int i = 0; i < dataList.size(); i++) {
            src = dataList.get(i);
            if (src == null || src.length == 0) {
                continue;
            }
            for (byte next : src) {
                dst[over++] = next;
                if (over == dstLen) {
                    switch (mode) {
                        case STATE_START:
                            frame = DataDecodeRunner.decode(dst, fcSyncData.getType(), null);
                            if (frame.count == 0) { //Data is empty
                                Timber.tag("Fc#SyncDataParser").w("Data invalid(empty):type=%d", fcSyncData.getType());
                                break;
                            }
                            mode = STATE_LENGTH;
                            dstLen = 1;
                            break;
                        case STATE_LENGTH:
                            dstLen = (dst[0] & 0xff);
                            if (dstLen == 0) {
                                mode = STATE_DATA;
                                dstLen = itemLen;
                            } else {
                                mode = STATE_HEADER;
                            }
                            break;
                        case STATE_HEADER:
                            header = SyncHeader.parse(dst, dstLen);
                            mode = STATE_DATA;
                            dstLen = itemLen;
                            break;
                        case STATE_DATA:
                            // Item layout: duration in bytes 0-1, longitude 2-5, latitude 6-9,
                            // altitude 10-11, accuracy at 12 and bearing at 13.
                            int duration = BytesUtil.bytes2Int(dst, 0, 2, true);
                            int lngDec = BytesUtil.bytes2Int(dst, 2, 4, true);
                            int latDec = BytesUtil.bytes2Int(dst, 6, 4, true);
                            int altitude = BytesUtil.bytes2Int(dst, 10, 2, true);
                            int accuracy = dst[12] & 0xff;
                            int bearing = dst[13] & 0xff;
                            // Coordinates are stored times 100000, so a raw 11345678 becomes
                            // 113.45678.
                            float lng = lngDec / 100000F;
                            float lat = latDec / 100000F;
                            // Any nonzero bearing byte marks the point as outdoor.
                            boolean outdoor = bearing > 0;

                            // A point with either raw coordinate equal to 0 is dropped but still
                            // counts toward frame.count.
                            if (lngDec != 0 && latDec != 0) {
                                itemList.add(new FcGpsItem(duration, lng, lat, altitude, accuracy, outdoor));
                            }

                            frame.index++;
                            if (frame.index == frame.count) {
                                // Without a parsed header the whole track is discarded, because
                                // the timestamp and name come only from the header.
                                if (header != null) {
                                    FcGpsData fcGpsData = new FcGpsData(header.timestamp, header.toString(), itemList);
                                    fcGpsDataList.add(fcGpsData);
                                }

                                //reset
                                itemList = new ArrayList<>();
                                dstLen = 8;
                                mode = STATE_START;
                                header = null;
                            }
                            break;
                    }
                    over = 0;
                }
            }
        }

        return fcGpsDataList;
    }

    /**
     * Per-record header parsed from the bytes that follow the length byte. It holds a start time
     * in epoch milliseconds and the type bytes as a hex string.
     */
    public static class SyncHeader {

        public final long timestamp;
        public final String sportType;

        public SyncHeader(long timestamp, String sportType) {
            this.timestamp = timestamp;
            this.sportType = sportType;
        }

        @Nullable
        public static SyncHeader parse(@NonNull byte[] value, int valueLen) {
            //type 	2byte 	运动类型
            //time 	4byte 	运动开始时间
            if (value.length < 6 || valueLen < 6) {
                return null;
            }
            // The timestamp is read from offset 0 with a fresh calendar, and the type comes from
            // bytes 4 and 5; the bytes past offset 5 of a longer header are ignored.
            long timestamp = AssistInfoPacketParser.parseTimestamp(value, 0, new GregorianCalendar());

            byte[] typeBytes = new byte[]{value[4], value[5]};
            String typeHexStr = BytesUtil.internalBytes2HexStr(typeBytes);
            return new SyncHeader(timestamp, typeHexStr);
        }

        @NonNull
        @Override
        public String toString() {
            // Formats the time in the default time zone, then appends the hex type to build the
            // record's internal name.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            return simpleDateFormat.format(new Date(timestamp)) + sportType;
        }
    }

}
