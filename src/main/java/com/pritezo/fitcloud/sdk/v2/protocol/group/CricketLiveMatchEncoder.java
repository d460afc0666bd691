/*
 * Encodes live cricket match entries into byte records for the group packet builder, at most two
 * per send. Each record carries the match id, length-prefixed names cut to a byte limit, both
 * teams' scores, the current batsmen and bowler, and two run rates. Multi-byte numbers are written
 * high byte first. A record has 46 fixed bytes plus its name bytes, so it is at most 190 bytes.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.group;

import android.text.TextUtils;

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket;
import com.pritezo.fitcloud.sdk.v2.protocol.AssistInfoPacketParser;
import com.pritezo.fitcloud.sdk.v2.model.special.cricket.FcCricketLiveMatch;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.annotations.Nullable;

import java.util.List;

public class CricketLiveMatchEncoder extends PacketGroupEncoder<FcCricketLiveMatch> {

    public CricketLiveMatchEncoder(@Nullable List<FcCricketLiveMatch> items) {
        super(items);
        // buildPackets reads only the first two entries. At 190 bytes each, two records plus the
        // count byte stay under the 387-byte payload limit.
        maxItemCount = 2;
    }

    @Override
    public byte[] encodeItem(int index, @NonNull FcCricketLiveMatch item) {
        // Names use the platform default charset and are cut at a byte count: 60 here and 28 for
        // each player name. A null or empty name becomes a zero length with no bytes after it.
        byte[] matchName = !TextUtils.isEmpty(item.getMatchName()) ? item.getMatchName().getBytes() : null;
        int matchNameSize = Math.min(60, matchName == null ? 0 : matchName.length);

        byte[] batsman1Name = !TextUtils.isEmpty(item.getBatsman1Name()) ? item.getBatsman1Name().getBytes() : null;
        int batsman1NameSize = Math.min(28, batsman1Name == null ? 0 : batsman1Name.length);

        byte[] batsman2Name = !TextUtils.isEmpty(item.getBatsman2Name()) ? item.getBatsman2Name().getBytes() : null;
        int batsman2NameSize = Math.min(28, batsman2Name == null ? 0 : batsman2Name.length);

        byte[] bowlerName = !TextUtils.isEmpty(item.getBowlerName()) ? item.getBowlerName().getBytes() : null;
        int bowlerNameSize = Math.min(28, bowlerName == null ? 0 : bowlerName.length);


        // The 46 fixed bytes are 8 for the id, 7 for the name length, team ids and time, 5 per
        // team, 1 for the innings, 5 per batsman, 6 for the bowler and 4 for the rates.
        byte[] data = new byte[46 + matchNameSize + batsman1NameSize + batsman2NameSize + bowlerNameSize];
        int pos = 0;
        long matchId = item.getMatchId();
        // The match id takes eight bytes, most significant first.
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

        // Team ids, wickets, overs and balls keep only their low 8 bits. Runs keep their low 16
        // bits.
        data[pos++] = (byte) item.getTeam1Id();
        data[pos++] = (byte) item.getTeam2Id();

        // The time comes as four bytes from AssistInfoPacketParser.timeToBytes and is copied
        // unchanged.
        byte[] matchTime = AssistInfoPacketParser.timeToBytes(item.getMatchTime());
        data[pos++] = matchTime[0];
        data[pos++] = matchTime[1];
        data[pos++] = matchTime[2];
        data[pos++] = matchTime[3];

        data[pos++] = (byte) (item.getTeam1Runs() >> 8 & 0xFF);
        data[pos++] = (byte) (item.getTeam1Runs() & 0xFF);
        data[pos++] = (byte) item.getTeam1Wickets();
        data[pos++] = (byte) item.getTeam1Overs();
        data[pos++] = (byte) item.getTeam1Balls();
        data[pos++] = (byte) (item.getTeam2Runs() >> 8 & 0xFF);
        data[pos++] = (byte) (item.getTeam2Runs() & 0xFF);
        data[pos++] = (byte) item.getTeam2Wickets();
        data[pos++] = (byte) item.getTeam2Overs();
        data[pos++] = (byte) item.getTeam2Balls();
        data[pos++] = (byte) item.getInnings();

        data[pos++] = (byte) batsman1NameSize;
        if (batsman1NameSize > 0) {
            System.arraycopy(batsman1Name, 0, data, pos, batsman1NameSize);
            pos += batsman1NameSize;
        }
        data[pos++] = (byte) (item.getBatsman1Runs() >> 8 & 0xFF);
        data[pos++] = (byte) (item.getBatsman1Runs() & 0xFF);
        data[pos++] = (byte) (item.getBatsman1Balls() >> 8 & 0xFF);
        data[pos++] = (byte) (item.getBatsman1Balls() & 0xFF);

        data[pos++] = (byte) batsman2NameSize;
        if (batsman2NameSize > 0) {
            System.arraycopy(batsman2Name, 0, data, pos, batsman2NameSize);
            pos += batsman2NameSize;
        }
        data[pos++] = (byte) (item.getBatsman2Runs() >> 8 & 0xFF);
        data[pos++] = (byte) (item.getBatsman2Runs() & 0xFF);
        data[pos++] = (byte) (item.getBatsman2Balls() >> 8 & 0xFF);
        data[pos++] = (byte) (item.getBatsman2Balls() & 0xFF);

        data[pos++] = (byte) bowlerNameSize;
        if (bowlerNameSize > 0) {
            System.arraycopy(bowlerName, 0, data, pos, bowlerNameSize);
            pos += bowlerNameSize;
        }
        data[pos++] = (byte) item.getBowlerOvers();
        data[pos++] = (byte) item.getBowlerBalls();
        data[pos++] = (byte) (item.getBowlerRuns() >> 8 & 0xFF);
        data[pos++] = (byte) (item.getBowlerRuns() & 0xFF);
        data[pos++] = (byte) item.getBowlerWickets();

        // Rates are sent as tenths, truncated toward zero, in 16 bits. A rate of 7.25 becomes 72,
        // written 0x00 0x48.
        int crr = (int) (item.getCrr() * 10);
        data[pos++] = (byte) (crr >> 8 & 0xFF);
        data[pos++] = (byte) (crr & 0xFF);
        int rrr = (int) (item.getRrr() * 10);
        data[pos++] = (byte) (rrr >> 8 & 0xFF);
        // This is the last byte, so pos is not advanced.
        data[pos] = (byte) (rrr & 0xFF);

        return data;
    }

    @Override
    public FcProtocolPacket wrapPacket(byte[] payload) {
        return new FcProtocolPacket((byte) 2, (byte) -77, payload);
    }
}
