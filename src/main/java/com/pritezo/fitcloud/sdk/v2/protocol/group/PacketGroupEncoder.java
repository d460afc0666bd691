/*
 * Splits a list of items into protocol packets. Subclasses encode one item as bytes and wrap a
 * payload into a packet, while buildPackets lays the encoded items end to end in payloads kept
 * below a size limit. Each payload starts with the number of items sent, counted over the whole
 * list and not per payload.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.group;

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class PacketGroupEncoder<T> {

    @Nullable
    public final List<T> items;

    /**
     * Payloads stay strictly below this size, because an item moves to a new payload once the sum
     * would reach it, so the largest payload is 386 bytes.
     */
    public int maxPacketBytes = 387;
    public int maxItemCount = Integer.MAX_VALUE;

    public PacketGroupEncoder(@Nullable List<T> items) {
        this.items = items;
    }

    @NonNull
    public final List<FcProtocolPacket> buildPackets() {
        List<byte[]> payloadList = new ArrayList<>();
        byte[] buf = new byte[maxPacketBytes];
        int fillSize = 0;
        // Items past maxItemCount are dropped, and the count byte holds the low 8 bits of the
        // result.
        int validCount = Math.min(maxItemCount, items == null ? 0 : items.size());
        buf[0] = (byte) validCount;
        fillSize++;

        if (items != null) {
            for (int index = 0; index < validCount; index++) {
                byte[] itemBytes = encodeItem(index, items.get(index));
                // Example: six 64-byte records give 1 + 384 = 385 bytes, so they fit in one
                // payload.
                if (fillSize + itemBytes.length >= maxPacketBytes) {
                    byte[] dup = new byte[fillSize];
                    System.arraycopy(buf, 0, dup, 0, fillSize);
                    payloadList.add(dup);

                    // buf is not cleared, so byte 0 still holds the count and the next payload is
                    // written after it.
                    fillSize = 0;
                    fillSize++;
                }

                System.arraycopy(itemBytes, 0, buf, fillSize, itemBytes.length);
                fillSize += itemBytes.length;

                if (index == validCount - 1) {
                    byte[] dup = new byte[fillSize];
                    System.arraycopy(buf, 0, dup, 0, fillSize);
                    payloadList.add(dup);
                }
            }
        }

        List<FcProtocolPacket> packets = new ArrayList<>();
        if (payloadList.size() <= 0) {
            // Null or empty input still gives one packet, holding a single zero byte that reads as
            // a count of zero.
            packets.add(wrapPacket(new byte[1]));
        } else {
            for (byte[] itemBytes : payloadList) {
                packets.add(wrapPacket(itemBytes));
            }
        }
        return packets;
    }

    public abstract byte[] encodeItem(int index, @NonNull T item);

    public abstract FcProtocolPacket wrapPacket(byte[] bytes);
}
