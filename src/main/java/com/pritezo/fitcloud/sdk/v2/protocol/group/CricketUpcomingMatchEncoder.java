/*
 * Encodes upcoming cricket match entries, at most two per send. Each record holds the match id, a
 * length-prefixed match name cut at 60 bytes, both team ids and a four-byte time. A record is 15
 * bytes plus the name, so a 20-byte name gives 35 bytes.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.group;

import android.text.TextUtils;

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket;
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser;
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketUpcomingMatch;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.annotations.Nullable;

import java.util.List;

public class CricketUpcomingMatchEncoder extends PacketGroupEncoder<FcCricketUpcomingMatch> {

    public CricketUpcomingMatchEncoder(@Nullable List<FcCricketUpcomingMatch> items) {
        super(items);
        maxItemCount = 2;
    }

    @Override
    public byte[] encodeItem(int index, @NonNull FcCricketUpcomingMatch item) {
        byte[] matchName = !TextUtils.isEmpty(item.getMatchName()) ? item.getMatchName().getBytes() : null;
        int matchNameSize = Math.min(60, matchName == null ? 0 : matchName.length);

        // The 15 fixed bytes are 8 for the id, 1 for the name length, 2 for the team ids and 4 for
        // the time.
        byte[] data = new byte[15 + matchNameSize];
        int pos = 0;
        long matchId = item.getMatchId();
        // The id is written high byte first.
        data[pos++] = (byte) (matchId >> 56 & 0xFF);
        data[pos++] = (byte) (matchId >> 48 & 0xFF);
        data[pos++] = (byte) (matchId >> 40 & 0xFF);
        data[pos++] = (byte) (matchId >> 32 & 0xFF);
        data[pos++] = (byte) (matchId >> 24 & 0xFF);
        data[pos++] = (byte) (matchId >> 16 & 0xFF);
        data[pos++] = (byte) (matchId >> 8 & 0xFF);
        data[pos++] = (byte) (matchId & 0xFF);

        data[pos++] = (byte) matchNameSize;
        if (matchNameSize > 0) {
            System.arraycopy(matchName, 0, data, pos, matchNameSize);
            pos += matchNameSize;
        }

        data[pos++] = (byte) item.getTeam1Id();
        data[pos++] = (byte) item.getTeam2Id();

        byte[] matchTime = AssistInfoPacketParser.timeToBytes(item.getMatchTime());
        data[pos++] = matchTime[0];
        data[pos++] = matchTime[1];
        data[pos++] = matchTime[2];
        // This is the final byte, so pos stops here.
        data[pos] = matchTime[3];

        return data;
    }

    @Override
    public FcProtocolPacket wrapPacket(byte[] payload) {
        return new FcProtocolPacket((byte) 2, (byte) -78, payload);
    }
}
