// Stands in for the provider's media: an MPEG transport stream (PAT, PMT and one AAC ADTS audio
// track of silence, with PCR), built packet by packet so any byte range of a stream can be served.
package tv.firstwave.stubs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One stretch of audio from frame {@code firstFrame} on, {@code frames} frames long. A frame is
 * 1024 samples at 48 kHz, that is 1920 ticks of the 90 kHz clock. Packets come in groups of 18:
 * PAT, PMT, then 16 packets holding one PES (one ADTS frame) each. Continuity counters and
 * timestamps follow from the absolute frame number, so consecutive stretches (HLS segments,
 * reconnects) join up.
 */
final class TransportStream {
    static final int PACKET = 188;
    static final int FRAMES_PER_GROUP = 16;
    static final int PACKETS_PER_GROUP = FRAMES_PER_GROUP + 2;
    static final long TICKS_PER_FRAME = 1920;
    static final int PMT_PID = 0x1000, AUDIO_PID = 0x100;
    static final long PTS_WRAP = 1L << 33;
    /** ADTS header (MPEG-4 AAC LC, 48 kHz, mono, frame length 11) and a silent raw data block. */
    static final byte[] ADTS_FRAME = {(byte) 0xFF, (byte) 0xF1, 0x4C, 0x40, 0x01, 0x7F, (byte) 0xFC,
            0x01, 0x40, 0x20, 0x07};
    static final byte[] PAT = section(new byte[] {0x00, (byte) 0xB0, 0, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
            0x00, 0x01, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID});
    static final byte[] PMT = section(new byte[] {0x02, (byte) 0xB0, 0, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
            (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0x00,
            0x0F, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0x00});

    final long firstFrame, frames, ptsOffset;

    /** firstFrame should be a multiple of 16 so PAT/PMT counters carry on across stretches. */
    TransportStream(long firstFrame, long frames, long ptsOffset) {
        this.firstFrame = firstFrame; this.frames = Math.max(0, frames); this.ptsOffset = ptsOffset;
    }

    static long framesFor(long millis) { return millis * 48 / 1024; }
    static long millisOf(long frame) { return frame * 1024 / 48; }

    long packets() {
        long groups = frames / FRAMES_PER_GROUP, rest = frames % FRAMES_PER_GROUP;
        return groups * PACKETS_PER_GROUP + (rest > 0 ? 2 + rest : 0);
    }

    long length() { return packets() * PACKET; }

    /** Bytes of the packets that hold frames [0, frame) of this stretch. */
    long offsetOfFrame(long frame) {
        long groups = frame / FRAMES_PER_GROUP, rest = frame % FRAMES_PER_GROUP;
        return (groups * PACKETS_PER_GROUP + (rest > 0 ? 2 + rest : 0)) * PACKET;
    }

    void packet(long index, byte[] out) {
        long group = index / PACKETS_PER_GROUP; int slot = (int) (index % PACKETS_PER_GROUP);
        int groupCounter = (int) ((firstFrame / FRAMES_PER_GROUP + group) & 15);
        if (slot == 0) table(out, 0, PAT, groupCounter);
        else if (slot == 1) table(out, PMT_PID, PMT, groupCounter);
        else audio(out, firstFrame + group * FRAMES_PER_GROUP + slot - 2);
    }

    void audio(byte[] out, long frame) {
        long pts = (ptsOffset + frame * TICKS_PER_FRAME) % PTS_WRAP;
        long pcr = (pts - 9000 + PTS_WRAP) % PTS_WRAP;
        int pesLength = 9 + 5 + ADTS_FRAME.length;
        int adaptation = PACKET - 4 - 1 - pesLength;
        out[0] = 0x47; out[1] = (byte) (0x40 | AUDIO_PID >> 8); out[2] = (byte) AUDIO_PID;
        out[3] = (byte) (0x30 | frame & 15);
        out[4] = (byte) adaptation;
        out[5] = 0x50; // random access, PCR present
        out[6] = (byte) (pcr >> 25); out[7] = (byte) (pcr >> 17); out[8] = (byte) (pcr >> 9);
        out[9] = (byte) (pcr >> 1); out[10] = (byte) ((pcr & 1) << 7 | 0x7E); out[11] = 0;
        for (int i = 12; i < 5 + adaptation; i++) out[i] = (byte) 0xFF;
        int p = 5 + adaptation;
        out[p++] = 0; out[p++] = 0; out[p++] = 1; out[p++] = (byte) 0xC0;
        int after = pesLength - 6;
        out[p++] = (byte) (after >> 8); out[p++] = (byte) after;
        out[p++] = (byte) 0x80; out[p++] = (byte) 0x80; out[p++] = 5;
        out[p++] = (byte) (0x21 | (pts >> 29) & 0x0E); out[p++] = (byte) (pts >> 22);
        out[p++] = (byte) ((pts >> 14) & 0xFE | 1); out[p++] = (byte) (pts >> 7);
        out[p++] = (byte) ((pts << 1) & 0xFE | 1);
        System.arraycopy(ADTS_FRAME, 0, out, p, ADTS_FRAME.length);
    }

    static void table(byte[] out, int pid, byte[] section, int counter) {
        out[0] = 0x47; out[1] = (byte) (0x40 | pid >> 8); out[2] = (byte) pid; out[3] = (byte) (0x10 | counter);
        out[4] = 0; // pointer field
        System.arraycopy(section, 0, out, 5, section.length);
        for (int i = 5 + section.length; i < PACKET; i++) out[i] = (byte) 0xFF;
    }

    /** Fills in the section length and appends the MPEG-2 CRC. */
    static byte[] section(byte[] head) {
        byte[] out = new byte[head.length + 4];
        System.arraycopy(head, 0, out, 0, head.length);
        int length = out.length - 3;
        out[1] = (byte) (0xB0 | length >> 8); out[2] = (byte) length;
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < head.length; i++) {
            crc ^= (out[i] & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        out[head.length] = (byte) (crc >>> 24); out[head.length + 1] = (byte) (crc >>> 16);
        out[head.length + 2] = (byte) (crc >>> 8); out[head.length + 3] = (byte) crc;
        return out;
    }

    /** Writes bytes [from, to) of this stretch. */
    void write(OutputStream out, long from, long to) throws IOException {
        to = Math.min(to, length());
        byte[] packet = new byte[PACKET];
        byte[] buffer = new byte[PACKET * 64]; int filled = 0;
        for (long index = from / PACKET; index * PACKET < to; index++) {
            packet(index, packet);
            int start = (int) Math.max(0, from - index * PACKET);
            int end = (int) Math.min(PACKET, to - index * PACKET);
            if (filled + end - start > buffer.length) { out.write(buffer, 0, filled); filled = 0; }
            System.arraycopy(packet, start, buffer, filled, end - start); filled += end - start;
        }
        out.write(buffer, 0, filled);
        out.flush();
    }
}
