/*
 * Encodes finished cricket match entries into byte records for the group packet builder, at most
 * two per send. A record holds the match id, the length-prefixed match name, both team ids, the
 * time, and each team's runs, wickets, overs and balls. These fields use the same order and widths
 * as the start of a live match record, but nothing follows the second team.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.group;

import android.text.TextUtils;

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket;
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser;
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketMatchResult;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.annotations.Nullable;

import java.util.List;

public class CricketMatchResultEncoder extends PacketGroupEncoder<FcCricketMatchResult> {

    public CricketMatchResultEncoder(@Nullable List<FcCricketMatchResult> items) {
        super(items);
        // Only the first two entries of the list are encoded.
        maxItemCount = 2;
    }

    @Override
    public byte[] encodeItem(int index, @NonNull FcCricketMatchResult item) {
        byte[] matchName = !TextUtils.isEmpty(item.getMatchName()) ? item.getMatchName().getBytes() : null;
        // The name is cut at 60 bytes. A null or empty name becomes length 0.
        int matchNameSize = Math.min(60, matchName == null ? 0 : matchName.length);

        // The 25 fixed bytes are 8 for the id, 1 for the name length, 2 for the team ids, 4 for
        // the time and 5 per team. With a 60-byte name the record is 85 bytes.
        byte[] data = new byte[25 + matchNameSize];
        int pos = 0;
        long matchId = item.getMatchId();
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
        data[pos++] = matchTime[3];

        // Runs take two bytes, high first. The other team fields keep only their low 8 bits.
        data[pos++] = (byte) (item.getTeam1Runs() >> 8 & 0xFF);
        data[pos++] = (byte) (item.getTeam1Runs() & 0xFF);
        data[pos++] = (byte) item.getTeam1Wickets();
        data[pos++] = (byte) item.getTeam1Overs();
        data[pos++] = (byte) item.getTeam1Balls();
        data[pos++] = (byte) (item.getTeam2Runs() >> 8 & 0xFF);
        data[pos++] = (byte) (item.getTeam2Runs() & 0xFF);
        data[pos++] = (byte) item.getTeam2Wickets();
        data[pos++] = (byte) item.getTeam2Overs();
        // This is the last byte, so pos is not advanced.
        data[pos] = (byte) item.getTeam2Balls();

        return data;
    }

    @Override
    public FcProtocolPacket wrapPacket(byte[] payload) {
        return new FcProtocolPacket((byte) 2, (byte) -76, payload);
    }
}
