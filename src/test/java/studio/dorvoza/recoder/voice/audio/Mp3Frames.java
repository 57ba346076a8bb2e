/*
 * Reads an MP3 file as an unbroken run of MPEG Layer III frames, with no tags or other data
 * between or around them. The 4-byte header of each frame gives the version, bit rate, sample
 * rate, channel mode and padding. From these the frame length is computed to jump to the next
 * header, while the frame count and total play time add up. The fields keep the format of the last
 * frame. Any position that does not hold a frame header throws IOException with its byte offset.
 */
package studio.dorvoza.recoder.voice.audio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Walks the MPEG Layer III frames of a file: what the frames say and how long they play. */
class Mp3Frames {
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] MPEG1_RATES = {44100, 48000, 32000};

    int sampleRate;
    int channels;
    int bitRate;
    int frames;
    double seconds;

    Mp3Frames(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        int i = 0;
        // The walk stops when fewer than 4 bytes remain.
        while (i + 4 <= data.length) {
            int header = ((data[i] & 0xFF) << 24) | ((data[i + 1] & 0xFF) << 16) | ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
            // The top 11 bits must all be set (frame sync), and the layer bits must read 01, which
            // marks Layer III.
            if ((header >>> 21) != 0x7FF || ((header >> 17) & 3) != 1) {
                throw new IOException("no MPEG Layer III frame at byte " + i);
            }
            int version = (header >> 19) & 3; // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
            int divisor = version == 3 ? 1 : version == 2 ? 2 : 4;
            // The rate table is for MPEG 1; MPEG 2 halves it and MPEG 2.5 quarters it, so index 2
            // gives 32000, 16000 or 8000 Hz.
            sampleRate = MPEG1_RATES[(header >> 10) & 3] / divisor;
            bitRate = (version == 3 ? MPEG1_KBPS : MPEG2_KBPS)[(header >> 12) & 15];
            // Channel mode 3 is single channel, and the other three modes carry two.
            channels = ((header >> 6) & 3) == 3 ? 1 : 2;
            int samples = version == 3 ? 1152 : 576;
            // A frame holds samples / 8 × bit rate / sample rate bytes, plus one byte when the
            // padding bit is set. Example: MPEG 2 at 128 kbit/s and 16000 Hz gives 72 × 128000 /
            // 16000 = 576 bytes.
            i += samples / 8 * bitRate * 1000 / sampleRate + ((header >> 9) & 1);
            frames++;
            // Example: 576 samples at 16000 Hz add 0.036 s per frame.
            seconds += (double) samples / sampleRate;
        }
    }
}
