/*
 * Sits between a byte-level link and packet-level callers. sendProtocolPacket frames a packet with
 * the next sequence, writes it through Writer and blocks until its acknowledgement. onNotification
 * passes incoming bytes either straight to that waiting send, when they are the awaited
 * acknowledgement, or onto the single delivery thread. There, handle gathers bytes in pending
 * until whole frames are present, and receiveFrame acknowledges each data frame and publishes the
 * decoded packet. The static encode, decode, split and crc16 helpers are the wire format itself
 * and need no queue instance. After close, sends throw its reason and notifications are ignored.
 */
package com.pritezo.fitcloud.sdk.protocol.serialization;

import com.pritezo.fitcloud.sdk.protocol.FcProtocolPacket;
import com.pritezo.fitcloud.sdk.semaphore.FcReleaseSemaphore;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

/**
 * The transport of one link: frames packets, writes them in pieces, reassembles notifications into
 * packets and acknowledges frames. Both ends speak the same format (the watch stand-in runs one of
 * these too).
 * <p>
 * Frame: an 8-byte header, then the payload.
 * <pre>
 *   0     0xAB
 *   1     flags: 0x00 data frame; 0x10 acknowledgement; 0x30 acknowledgement reporting an error
 *   2-3   payload length, big-endian
 *   4-5   check value: CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF) of the payload, big-endian
 *   6-7   sequence, big-endian; each end numbers its own data frames 0..65535 and wraps
 * </pre>
 * Payload of a data frame: cmd, 0x00, key, value length (2 bytes, big-endian), value. A value
 * length of 0 decodes as a packet without key data.
 * <p>
 * Acknowledgement: a header alone (length 0, check 0xFFFF, the CRC of nothing) whose sequence is
 * that of the data frame it answers. Every data frame is acknowledged by the receiving end: this
 * queue acknowledges received frames before handing the packet on (with the error flag and
 * without handing it on when the check value does not match), and {@link #sendProtocolPacket}
 * returns only once the other end has acknowledged the frame.
 * <p>
 * Writes go out in pieces of at most maxBatchSize bytes; notifications are gathered until a whole
 * frame is there, so a frame may span several notifications. In raw mode every notification is
 * handed to {@link #receiveProtocolRaw()} untouched and nothing is acknowledged, except that an
 * acknowledgement awaited by a send in progress is still taken.
 * <p>
 * Threads: notifications are handled in order on the queue's own delivery thread, which also
 * emits the packets and raw notifications; an awaited acknowledgement is taken on the thread that
 * delivers it. So a send from inside a receive callback does not deadlock.
 */
public class FcProtocolQueue {

    /**
     * Writes one piece of at most maxBatchSize bytes to the other end, returning once written.
     */
    public interface Writer {
        void write(byte[] piece);
    }

    public static final int HEADER_SIZE = 8;
    public static final int FLAG_ACK = 0x10;
    /**
     * Sent together with FLAG_ACK on a rejecting acknowledgement; the sender tests it only after
     * the ACK bit and sequence matched.
     */
    public static final int FLAG_ERROR = 0x20;
    private static final byte MAGIC = (byte) 0xAB;
    private static final long ACK_TIMEOUT_MS = 10_000;

    private final Writer writer;
    private final int maxBatchSize;
    /**
     * Runs handle and mockReceive deliveries one at a time in submission order, which keeps
     * packets in arrival order and lets pending go without a lock.
     */
    private final ThreadPoolExecutor delivery;
    private final Subject<FcProtocolPacket> packetSubject = PublishSubject.<FcProtocolPacket>create().toSerialized();
    private final Subject<byte[]> rawSubject = PublishSubject.<byte[]>create().toSerialized();
    /**
     * Bytes of a frame not yet complete; only ever touched on the delivery thread.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * Held for a whole send including the wait for its acknowledgement, so at most one frame
     * awaits an acknowledgement and nextSequence needs no other guard.
     */
    private final Object sendLock = new Object();
    /**
     * Held only while one frame's pieces are written, so an acknowledgement written from the
     * delivery thread never lands between the pieces of a data frame and never waits for a send's
     * acknowledgement.
     */
    private final Object writeLock = new Object();

    private volatile boolean receiveRawData;
    /**
     * The one send waiting for its acknowledgement, or null; written under sendLock, read without
     * it by onNotification and close.
     */
    private volatile AckWait ackWait;
    /**
     * Null while open; once close sets it, every later send and acknowledgement throws it.
     */
    private volatile RuntimeException closedError;
    /**
     * Next data-frame sequence, only read and changed under sendLock.
     */
    private int nextSequence;

    /**
     * Meeting point between a waiting send and the thread that sees its acknowledgement: latch
     * opens once, and flags holds the acknowledgement's flag byte, written before the countdown.
     */
    private static final class AckWait {
        final int sequence;
        final CountDownLatch latch = new CountDownLatch(1);
        volatile int flags;

        AckWait(int sequence) {
            this.sequence = sequence;
        }
    }

    public FcProtocolQueue(Writer writer, int maxBatchSize) {
        this.writer = writer;
        this.maxBatchSize = maxBatchSize;
        // One thread at most, ended when idle.
        this.delivery = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "FcProtocolQueue");
            // Daemon, so the delivery thread does not keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        });
        this.delivery.allowCoreThreadTimeOut(true);
    }

    /**
     * Packets received from the other end, without replay.
     */
    public Observable<FcProtocolPacket> receiveProtocolPacket() {
        return packetSubject;
    }

    /**
     * Notifications received while raw mode is on, untouched.
     */
    public Observable<byte[]> receiveProtocolRaw() {
        return rawSubject;
    }

    public boolean getReceiveRawData() {
        return receiveRawData;
    }

    public void setReceiveRawData(boolean receiveRawData) {
        // handle reads the flag when each notification is handled, so notifications already queued
        // when it changes are treated in the new mode; turning it on discards a partly gathered
        // frame.
        this.receiveRawData = receiveRawData;
    }

    /**
     * Frames the packet, writes it and waits for the other end's acknowledgement. Sends from
     * several threads go out one after the other.
     *
     * @throws TimeoutException     when no acknowledgement arrives in time
     * @throws IllegalStateException when the other end acknowledges with the error flag
     */
    public void sendProtocolPacket(FcProtocolPacket packet, FcReleaseSemaphore releaseSemaphore)
            throws TimeoutException, InterruptedException {
        synchronized (sendLock) {
            // Fails with the close reason before a sequence is used up.
            checkOpen();
            int sequence = nextSequence;
            // Masking wraps 65535 to 0; the sequence is consumed even if the write or the wait
            // fails.
            nextSequence = (nextSequence + 1) & 0xFFFF;
            AckWait wait = new AckWait(sequence);
            // Published before the write, because the acknowledgement can arrive on another thread
            // before write returns; registered later, it would go to handle and be dropped there
            // as an acknowledgement frame.
            ackWait = wait;
            try {
                write(encodeFrame(0, sequence, encodePayload(packet)));
                // The latch also opens when close counts it down, so returning here does not yet
                // mean acknowledged.
                if (!wait.latch.await(ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    throw new TimeoutException("no acknowledgement of frame " + sequence);
                }
            } finally {
                // Cleared on every exit, including timeout and interrupt, so a late
                // acknowledgement of this sequence goes to handle and is discarded.
                ackWait = null;
            }
            // Tells a wake-up by close apart from a real acknowledgement and throws the close
            // reason instead of returning normally.
            checkOpen();
            // flags is the awaited acknowledgement's byte: 0x10 accepts the frame, 0x30 rejects
            // it.
            if ((wait.flags & FLAG_ERROR) != 0) {
                throw new IllegalStateException("frame " + sequence + " rejected");
            }
        }
    }

    /**
     * Acknowledges the received frame with this sequence; written when subscribed.
     */
    public Completable sendAckPacketAsync(boolean error, int sequence) {
        // Deferred: nothing is written until subscribe, and a closed queue or a throwing writer
        // surfaces as the Completable's error.
        return Completable.fromAction(() -> {
            checkOpen();
            // An empty payload makes encodeFrame produce the header-only form with length 0.
            write(encodeFrame(FLAG_ACK | (error ? FLAG_ERROR : 0), sequence, new byte[0]));
        });
    }

    /**
     * Hands the packet to {@link #receiveProtocolPacket()} after the delay, as if received.
     */
    public void mockReceive(FcProtocolPacket packet, long delayMs) {
        // The timer fires on RxJava's computation scheduler; the packet then goes through the
        // delivery executor, so it is ordered with real notifications and emitted on the delivery
        // thread. It is never acknowledged and is emitted even in raw mode.
        Completable.timer(delayMs, TimeUnit.MILLISECONDS).subscribe(() -> {
            try {
                delivery.execute(() -> packetSubject.onNext(packet));
            } catch (RejectedExecutionException ignored) {
                // closed
            }
        });
    }

    /**
     * Takes one notification from the other end.
     */
    public void onNotification(byte[] value) {
        // Read once into a local, because the sending thread or close may clear the field
        // meanwhile.
        AckWait wait = ackWait;
        // Fast path, taken on the calling thread even in raw mode: the notification must be
        // exactly one 8-byte header with the ACK bit and the awaited sequence. Anything else,
        // including an acknowledgement of another sequence, takes the delivery path.
        if (wait != null && value.length == HEADER_SIZE && value[0] == MAGIC
                && (value[1] & FLAG_ACK) != 0 && readU16(value, 6) == wait.sequence) {
            wait.flags = value[1];
            wait.latch.countDown();
            return;
        }
        // Copied so later changes to the caller's array cannot alter what handle sees when it runs
        // on the delivery thread.
        byte[] copy = value.clone();
        try {
            // After close the executor rejects the task and the notification is dropped.
            delivery.execute(() -> handle(copy));
        } catch (RejectedExecutionException ignored) {
            // closed
        }
    }

    /**
     * Ends the queue: a send waiting for its acknowledgement and every later send throw the
     * reason.
     */
    public void close(RuntimeException reason) {
        // Set before waking the sender, so the sender's checkOpen after the wait sees the reason.
        closedError = reason;
        AckWait wait = ackWait;
        if (wait != null) {
            wait.latch.countDown();
        }
        // shutdownNow interrupts the delivery thread and discards notifications still queued.
        delivery.shutdownNow();
    }

    private void checkOpen() {
        RuntimeException error = closedError;
        if (error != null) {
            throw error;
        }
    }

    private void write(byte[] frame) {
        synchronized (writeLock) {
            // Example: a 14-byte frame with maxBatchSize 10 goes out as pieces of 10 and 4 bytes,
            // back to back under writeLock.
            for (byte[] piece : split(frame, maxBatchSize)) {
                writer.write(piece);
            }
        }
    }

    private void handle(byte[] value) {
        // In raw mode each notification is emitted as it is, and any half-gathered frame is thrown
        // away.
        if (receiveRawData) {
            pending.reset();
            rawSubject.onNext(value);
            return;
        }
        // With nothing pending, a notification must begin with 0xAB to start a frame; empty
        // notifications and stray bytes are ignored.
        if (pending.size() == 0 && (value.length == 0 || value[0] != MAGIC)) {
            return; // not the start of a frame
        }
        pending.write(value, 0, value.length);
        // data holds everything gathered so far: possibly several frames plus the start of
        // another.
        byte[] data = pending.toByteArray();
        int offset = 0;
        // Fewer than 8 bytes left means the next header is still incomplete, so the loop stops and
        // keeps them.
        while (data.length - offset >= HEADER_SIZE) {
            if (data[offset] != MAGIC) {
                // Where a header should start but 0xAB is missing, the position of the next frame
                // is unknown, so everything gathered is dropped and pending ends empty.
                offset = data.length; // lost track: drop the rest
                break;
            }
            int length = readU16(data, offset + 2);
            // Header seen but payload incomplete: keep from offset on for the next notification.
            // Example: 20 bytes gathered, header length 16, 24 needed, so wait.
            if (data.length - offset < HEADER_SIZE + length) {
                break;
            }
            byte[] payload = Arrays.copyOfRange(data, offset + HEADER_SIZE, offset + HEADER_SIZE + length);
            int flags = data[offset + 1];
            int sequence = readU16(data, offset + 6);
            // A frame with a bad check value is still consumed here; receiveFrame answers it with
            // an error acknowledgement.
            boolean valid = readU16(data, offset + 4) == crc16(payload);
            offset += HEADER_SIZE + length;
            // Acknowledgements reaching this point answer no waiting send and are discarded.
            if ((flags & FLAG_ACK) == 0) {
                receiveFrame(sequence, payload, valid);
            }
        }
        // Keeps only the unconsumed tail: with two whole frames and 3 bytes of a third gathered,
        // pending ends with those 3 bytes.
        pending.reset();
        pending.write(data, offset, data.length - offset);
    }

    private void receiveFrame(int sequence, byte[] payload, boolean valid) {
        // A frame is rejected when its check value fails or when its payload does not decode.
        FcProtocolPacket packet = valid ? decodePayload(payload) : null;
        // fromAction runs the write synchronously here, so the other end is answered before
        // subscribers see the packet; onErrorComplete stops a closed queue or a throwing writer
        // from breaking delivery.
        sendAckPacketAsync(packet == null, sequence).onErrorComplete().subscribe();
        if (packet != null) {
            packetSubject.onNext(packet);
        }
    }

    /**
     * cmd, 0x00, key, value length (2 bytes, big-endian), value.
     */
    public static byte[] encodePayload(FcProtocolPacket packet) {
        // Null key data is encoded as a zero-length value, which decodePayload turns back into
        // null.
        byte[] value = packet.getKeyData() == null ? new byte[0] : packet.getKeyData();
        byte[] payload = new byte[5 + value.length];
        // The Int holds the sign-extended byte, so the cast restores it (-98 becomes 0x9E); byte 1
        // keeps the array's initial 0.
        payload[0] = (byte) packet.getCmdId();
        payload[2] = (byte) packet.getKeyId();
        // Example: cmd 0x02, key 0x10, value {0x01} encodes as 02 00 10 00 01 01.
        payload[3] = (byte) (value.length >> 8);
        payload[4] = (byte) value.length;
        System.arraycopy(value, 0, payload, 5, value.length);
        return payload;
    }

    /**
     * The packet in the payload, or null when it is malformed.
     */
    public static FcProtocolPacket decodePayload(byte[] payload) {
        // Rejects payloads shorter than the 5 fixed bytes and those whose declared value length
        // disagrees with the real size; byte 1 is not checked.
        if (payload.length < 5 || payload.length != 5 + readU16(payload, 3)) {
            return null;
        }
        byte[] value = payload.length == 5 ? null : Arrays.copyOfRange(payload, 5, payload.length);
        return new FcProtocolPacket(payload[0], payload[2], value);
    }

    /**
     * Only the low 8 bits of flags and the low 16 bits of sequence are written; the check value
     * covers the payload alone, not the header.
     */
    public static byte[] encodeFrame(int flags, int sequence, byte[] payload) {
        byte[] frame = new byte[HEADER_SIZE + payload.length];
        frame[0] = MAGIC;
        frame[1] = (byte) flags;
        frame[2] = (byte) (payload.length >> 8);
        frame[3] = (byte) payload.length;
        int crc = crc16(payload);
        frame[4] = (byte) (crc >> 8);
        frame[5] = (byte) crc;
        frame[6] = (byte) (sequence >> 8);
        frame[7] = (byte) sequence;
        System.arraycopy(payload, 0, frame, HEADER_SIZE, payload.length);
        return frame;
    }

    public static byte[][] split(byte[] data, int maxSize) {
        // Ceiling division: 14 bytes at size 10 gives 2 pieces. An empty array still yields one
        // empty piece, so write always calls the writer at least once. maxSize must be at least 1.
        int count = Math.max(1, (data.length + maxSize - 1) / maxSize);
        byte[][] pieces = new byte[count][];
        for (int i = 0; i < count; i++) {
            pieces[i] = Arrays.copyOfRange(data, i * maxSize, Math.min(data.length, (i + 1) * maxSize));
        }
        return pieces;
    }

    /**
     * CRC-16/CCITT-FALSE: poly 0x1021, init 0xFFFF, no reflection, no final xor.
     */
    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // Bits shifted above bit 15 pile up but never flow back down, so masking once at
                // the end gives the same result as masking every step.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static int readU16(byte[] data, int offset) {
        // Unsigned big-endian: bytes 0x12 0x34 give 0x1234, 4660.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}
