/*
 * Copies a live stream into a recording: it first requires five MPEG-TS packets of 188 bytes, then
 * copies in 32 KiB chunks while the caller's Control reports stop requests and free space.
 */
package tv.firstwave.player;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class RecordingTransfer {
    /**
     * Caps a recording at 4 GiB, and RESERVE requires 64 MiB to stay free after each write.
     */
    static final long MAX_BYTES = 4L * 1024L * 1024L * 1024L;
    static final long RESERVE = 64L * 1024L * 1024L;

    interface Control {
        boolean stopped();
        long freeBytes();
    }

    // Checks the MPEG-TS sync byte at the start of the first five 188-byte packets.
    static boolean isTransportStream(byte[] prefix) {
        if (prefix.length < 940) return false;
        for (int packet = 0; packet < 5; packet++)
            if ((prefix[packet * 188] & 0xff) != 0x47) return false;
        return true;
    }

    static long copy(InputStream input, OutputStream output, Control control) throws IOException {
        byte[] prefix = new byte[940];
        for (int offset = 0; offset < prefix.length;) {
            // A stop before the 940-byte prefix is complete returns 0 and writes nothing.
            if (control.stopped()) return 0;
            int read = input.read(prefix, offset, prefix.length - offset);
            if (read < 0) throw new FormatException();
            offset += read;
        }
        if (!isTransportStream(prefix)) throw new FormatException();
        if (control.freeBytes() < prefix.length + RESERVE) throw new SpaceException();
        output.write(prefix);

        long total = prefix.length;
        byte[] buffer = new byte[32 * 1024];
        while (!control.stopped()) {
            int read = input.read(buffer);
            if (read < 0) return total;
            if (control.stopped()) break;
            // Example: at a total of 4 GiB minus 10 KiB, a 32 KiB read would cross MAX_BYTES, so
            // it throws and the chunk is not written.
            if (total + read > MAX_BYTES || control.freeBytes() < read + RESERVE) throw new SpaceException();
            output.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    static final class FormatException extends IOException {}
    static final class SpaceException extends IOException {}
}
