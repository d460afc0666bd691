/*
 * Encodes up to six solar station entries into fixed 64-byte records for the group packet builder.
 * A record begins with a flag byte for the entry's position and state. Next come the scaled daily
 * and total energy, a tree count, the update time, and the two names in fixed slots; unused bytes
 * stay zero. Six records plus the count byte make 385 bytes, one payload under the 387-byte limit.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.group;

import android.text.TextUtils;

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket;
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser;
import com.pritezo.fitcloud.sdk.v2.model.special.FcPhotovoltaicStation;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.annotations.Nullable;

import java.util.List;

public class PhotovoltaicStationEncoder extends PacketGroupEncoder<FcPhotovoltaicStation> {

    public PhotovoltaicStationEncoder(@Nullable List<FcPhotovoltaicStation> items) {
        super(items);
        // Indexes 0 to 5 fit in bits 3 to 5 of the flag byte.
        maxItemCount = 6;
    }

    @Override
    public byte[] encodeItem(int index, @NonNull FcPhotovoltaicStation item) {
        int dataSize = 64;
        byte[] data = new byte[dataSize];
        int pos = 0;
        // In the flag byte, the position sits in bit 3 and up, bit 2 marks data present, bit 1
        // marks valid and bit 0 marks not faulted. Index 2 with data, valid and no fault gives
        // 0x17.
        data[pos] = (byte) (index << 3);
        if (item.getHasData()) {
            data[pos] |= 0x04;
        }
        if (item.isValid()) {
            data[pos] |= 0x02;
        }
        if (!item.isFault()) {
            data[pos] |= 0x01;
        }
        pos++;

        // Energy values go as tenths, truncated toward zero and high byte first: 2 bytes for today
        // and 4 for the total. 12.34 becomes 123, written 0x00 0x7B.
        int todayPowerGeneration = (int) (item.getTodayPowerGeneration() * 10);
        data[pos++] = (byte) (todayPowerGeneration >> 8 & 0xFF);
        data[pos++] = (byte) (todayPowerGeneration & 0xFF);
        int totalPowerGeneration = (int) (item.getTotalPowerGeneration() * 10);
        data[pos++] = (byte) (totalPowerGeneration >> 24 & 0xFF);
        data[pos++] = (byte) (totalPowerGeneration >> 16 & 0xFF);
        data[pos++] = (byte) (totalPowerGeneration >> 8 & 0xFF);
        data[pos++] = (byte) (totalPowerGeneration & 0xFF);

        int equivalentPlantTrees = item.getEquivalentPlantTrees();
        data[pos++] = (byte) (equivalentPlantTrees >> 24 & 0xFF);
        data[pos++] = (byte) (equivalentPlantTrees >> 16 & 0xFF);
        data[pos++] = (byte) (equivalentPlantTrees >> 8 & 0xFF);
        data[pos++] = (byte) (equivalentPlantTrees & 0xFF);

        // The time from AssistInfoPacketParser.timeToBytes fills offsets 11 to 14, and the length
        // byte follows at 15.
        byte[] updateTimeBytes = AssistInfoPacketParser.timeToBytes(item.getUpdateTime());
        data[pos++] = updateTimeBytes[0];
        data[pos++] = updateTimeBytes[1];
        data[pos++] = updateTimeBytes[2];
        data[pos++] = updateTimeBytes[3];

        // One byte holds both lengths, the master name's in its top 3 bits and the station name's
        // in its low 5, so the names are cut at 7 and 31 bytes.
        byte[] masterName = !TextUtils.isEmpty(item.getMasterName()) ? item.getMasterName().getBytes() : null;
        int masterNameSize = Math.min(7, masterName != null ? masterName.length : 0);

        byte[] stationName = !TextUtils.isEmpty(item.getStationName()) ? item.getStationName().getBytes() : null;
        int stationNameSize = Math.min(31, stationName != null ? stationName.length : 0);
        // Example: a 5-byte master name and a 10-byte station name give (5 << 5) | 10 = 0xAA.
        data[pos++] = (byte) ((masterNameSize << 5) | stationNameSize);
        if (masterNameSize > 0) {
            // The copy does not move pos; the fixed step below sets where the station slot begins.
            System.arraycopy(masterName, 0, data, pos, masterNameSize);
        }
        // The master name always takes a 12-byte slot, so the station name starts at offset 28 in
        // its 36-byte slot, which ends at 64.
        pos += 12;
        if (stationNameSize > 0) {
            System.arraycopy(stationName, 0, data, pos, stationNameSize);
        }
        return data;
    }

    @Override
    public FcProtocolPacket wrapPacket(byte[] payload) {
        return new FcProtocolPacket((byte) 2, (byte) -85, payload);
    }
}
