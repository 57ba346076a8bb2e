/*
 * Captures microphone PCM through AudioRecord and streams it to an MP3 encoder or an Ogg Opus
 * writer on a background thread. startRecording opens the microphone and then the chosen encoder.
 * It publishes the file path and the thread through RecorderService's static fields, then starts
 * the thread. stopRecording clears that thread field, which ends the read loop, and waits until
 * the encoder has flushed and closed the file. State changes and errors go out as local
 * ACTION_STATE broadcasts.
 */
package com.android.misoundrecorder;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.speech.levelmeter.AudioBufferListener;

import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;
import org.gagravarr.opus.OpusInfo;
import org.gagravarr.opus.OpusTags;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.MPGLib;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

/**
 * Records the microphone into an MP3 file, or Opus in an Ogg file. The recording runs on a thread
 * that RecorderService holds, so any Recorder stops the one recording there is.
 */
public class Recorder {
    /**
     * Used for the folder setting, the local broadcasts and stopping RecorderService; when it is
     * an AudioBufferListener, it also receives every scaled buffer.
     */
    private final Context context;
    private int state;
    private int error;

    public Recorder(Context context) {
        this.context = context;
    }

    /** The file being or last recorded. */
    public File getSampleFile() {
        // Built fresh from RecorderService's static path on each call; while no path is set, the
        // File constructor gets null and throws NullPointerException.
        return new File(RecorderService.getFilePath());
    }

    public void setRecordingState(int state) {
        this.state = state;
    }

    public void setError(int error) {
        this.error = error;
        Log.e("Recorder", "microphone error " + error);
    }

    /**
     * Records into the folder of the settings as name + extension. False when the microphone or
     * the file can't be opened.
     */
    public boolean startRecording(String name, String extension, long maxFileSize, int sampleRate,
                                  int channels, int bitRate, int format, float volume, boolean ogg) {
        // The extension is appended as given, so it carries its own dot: name rec1 with .mp3 gives
        // <folder>/rec1.mp3.
        File file = new File(SoundRecorderPreferenceActivity.getFolderPath(context) + "/" + name + extension);
        // Any channel count other than 2 records mono.
        int channelMask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // The minimum size in bytes; it is negative when the device rejects the combination, which
        // the check below turns into a failed start.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, format);
        AudioRecord audioRecord = null;
        Encoder encoder = null;
        try {
            // Twice the minimum gives AudioRecord room to keep capturing while the thread encodes
            // between reads. A negative size may already make this constructor throw, and the
            // catch handles that the same way.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMask, format, bufferSize * 2);
            // An unavailable microphone or unsupported format can leave the AudioRecord
            // uninitialized without throwing, hence the explicit state check.
            if (bufferSize <= 0 || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("microphone not initialized");
            }
            // Created only once the microphone is initialized, so a dead microphone never creates
            // the output file.
            encoder = ogg ? new OggEncoder(file, sampleRate, channels, bitRate)
                    : new Mp3Encoder(file, sampleRate, channels, bitRate);
            // Last step in the try: if it throws, the encoder is closed as well as the microphone
            // released.
            audioRecord.startRecording();
        } catch (Exception e) {
            e.printStackTrace();
            if (audioRecord != null) {
                audioRecord.release();
            }
            if (encoder != null) {
                encoder.close();
            }
            // error_code 1 marks a failed start; the thread sends 2 for a write failure and the
            // negative read result for a microphone failure.
            broadcast(new Intent(RecorderService.ACTION_STATE).putExtra("error_code", 1));
            return false;
        }
        // Path and pause flag are published before the thread starts, so the first buffer and
        // other screens already see them.
        RecorderService.setFilePath(file.getAbsolutePath());
        RecorderService.isPaused = false;
        // bufferSize is in bytes and each 16-bit sample takes two, so one read fills one minimum
        // buffer: 3840 bytes give 1920 shorts, 120 ms of mono at 16000 Hz.
        Thread thread = new RecordingThread(audioRecord, encoder, bufferSize / 2, volume);
        // Set before start so the loop condition in run already holds on its first check.
        RecorderService.recordingThread = thread;
        thread.start();
        broadcast(new Intent(RecorderService.ACTION_STATE).putExtra("is_recording", true));
        return true;
    }

    /** Ends the recording and completes its file before returning. */
    public void stopRecording() {
        // Read once into a local because the static field is cleared next.
        Thread thread = RecorderService.recordingThread;
        if (thread == null) {
            return;
        }
        // Clearing the field is the stop signal: the read loop exits at its next check, then
        // releases the microphone and closes the encoder in its finally block.
        RecorderService.recordingThread = null;
        // The recording thread stops itself when the microphone fails.
        if (thread != Thread.currentThread()) {
            try {
                // Waits for that finally block, so the file is complete when this returns; joining
                // the current thread would never return, hence the check above.
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the file may then still be open when the broadcast
                // below goes out.
                Thread.currentThread().interrupt();
            }
        }
        // The service's onDestroy then drops the notification and the call-state listener.
        context.stopService(new Intent(context, RecorderService.class));
        broadcast(new Intent(RecorderService.ACTION_STATE).putExtra("is_recording", false));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Reads the microphone until it is no longer RecorderService's recording thread. Every buffer
     * gets the volume and goes to the level meter; while paused it is not written.
     */
    private class RecordingThread extends Thread {
        private final AudioRecord audioRecord;
        private final Encoder encoder;
        private final short[] buffer;
        private final float volume;

        /**
         * samples is the buffer length in shorts, counting both channels for stereo.
         */
        RecordingThread(AudioRecord audioRecord, Encoder encoder, int samples, float volume) {
            this.audioRecord = audioRecord;
            this.encoder = encoder;
            this.buffer = new short[samples];
            this.volume = volume;
        }

        @Override
        public void run() {
            boolean failed = false;
            try {
                // Checked once per buffer, so a stop takes effect after at most one more read.
                while (RecorderService.recordingThread == this) {
                    // Blocks until data arrives; returns the shorts read or a negative error code.
                    int count = audioRecord.read(buffer, 0, buffer.length);
                    if (count < 0) {
                        failed = true;
                        // The negative code is passed on as the error, and stopRecording runs once
                        // cleanup is done.
                        broadcast(new Intent(RecorderService.ACTION_STATE).putExtra("error_code", count));
                        break;
                    }
                    // A new array per buffer, trimmed to count, so what goes to the listener and
                    // encoder is not overwritten by the next read.
                    short[] samples = Arrays.copyOf(buffer, count);
                    for (int i = 0; i < count; i++) {
                        // Gain with saturation: at volume 2.0 a sample of 20000 becomes 40000 and
                        // is clamped to 32767 instead of wrapping to a negative value.
                        samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(samples[i] * volume)));
                    }
                    // Fed even while paused, so a level display keeps moving while nothing is
                    // written.
                    if (context instanceof AudioBufferListener) {
                        ((AudioBufferListener) context).onAudioBuffer(samples);
                    }
                    // Paused buffers are read and discarded, so the paused span is left out of the
                    // file rather than recorded as silence.
                    if (!RecorderService.isPaused) {
                        encoder.encode(samples);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
                broadcast(new Intent(RecorderService.ACTION_STATE).putExtra("error_code", 2));
            } finally {
                // Runs on every exit, runtime exceptions included, so the microphone is always
                // released and the encoder closed.
                audioRecord.stop();
                audioRecord.release();
                encoder.close();
            }
            // Outside the finally so cleanup is done first; stopRecording then sees this thread as
            // current and skips the join. After an outside stop, failed stays false and nothing
            // more happens.
            if (failed) {
                stopRecording();
            }
        }
    }

    /**
     * Both output formats behind one interface; only the recording thread calls encode, for each
     * unpaused buffer, and close runs once, from the thread's finally or from a failed start.
     */
    private interface Encoder {
        /** Interleaved 16-bit samples. */
        void encode(short[] samples) throws IOException;

        /** Writes what is left and closes the file. */
        void close();
    }

    /**
     * Drives the jump3r LAME port directly and writes raw MP3 frames to the file, with no
     * automatic ID3 tag.
     */
    private static class Mp3Encoder implements Encoder {
        private final Lame lame = new Lame();
        private final LameGlobalFlags flags;
        private final OutputStream out;
        private final int channels;
        /**
         * Output scratch, grown in encode when a buffer could need more, and reused by the flush
         * in close.
         */
        private byte[] mp3 = new byte[8192];

        Mp3Encoder(File file, int sampleRate, int channels, int bitRate) throws IOException {
            // jump3r modules are created and wired to each other by hand; lame_init and every
            // encode call depend on this wiring being complete.
            GainAnalysis ga = new GainAnalysis();
            BitStream bs = new BitStream();
            Presets p = new Presets();
            QuantizePVT qupvt = new QuantizePVT();
            Quantize qu = new Quantize();
            VBRTag vbr = new VBRTag();
            Version ver = new Version();
            ID3Tag id3 = new ID3Tag();
            MPGLib mpg = new MPGLib();
            Reservoir rv = new Reservoir();
            Takehiro tak = new Takehiro();
            lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
            bs.setModules(ga, mpg, ver, vbr);
            id3.setModules(bs, ver);
            p.setModules(lame);
            qu.setModules(bs, rv, qupvt, tak);
            qupvt.setModules(tak, rv, lame.enc.psy);
            rv.setModules(bs);
            tak.setModules(qupvt);
            vbr.setModules(lame, bs, ver);

            flags = lame.lame_init();
            flags.in_samplerate = sampleRate;
            flags.out_samplerate = sampleRate;
            flags.num_channels = channels;
            flags.mode = channels == 2 ? MPEGMode.STEREO : MPEGMode.MONO;
            // brate is in kbit/s, the unit the settings store.
            flags.brate = bitRate;
            flags.write_id3tag_automatic = false;
            // A negative result means LAME rejected the settings; throwing before the stream opens
            // leaves no file behind.
            if (lame.lame_init_params(flags) < 0) {
                throw new IOException("MP3 encoder refused " + sampleRate + " Hz, " + bitRate + " kbit/s");
            }
            this.channels = channels;
            out = new FileOutputStream(file);
        }

        public void encode(short[] samples) throws IOException {
            // Samples are interleaved, so a stereo buffer of 1920 shorts holds 960 frames.
            int frames = samples.length / channels;
            int[] left = new int[frames];
            int[] right = new int[frames];
            for (int i = 0; i < frames; i++) {
                // The int encoder takes full-scale 32-bit values, so each 16-bit sample is moved
                // to the upper half.
                left[i] = samples[i * channels] << 16;
                // The last channel of each frame; for mono channels - 1 is 0, so right repeats
                // left.
                right[i] = samples[i * channels + channels - 1] << 16;
            }
            // Worst-case output bound of 1.25 bytes per frame plus 7200: 960 frames need 8400
            // bytes, so the initial 8192 grows once.
            int needed = frames * 5 / 4 + 7200;
            if (mp3.length < needed) {
                mp3 = new byte[needed];
            }
            // Writes only the bytes the encoder reports, which can be 0 while LAME collects input
            // for a whole frame.
            out.write(mp3, 0, lame.lame_encode_buffer_int(flags, left, right, frames, mp3, 0, mp3.length));
        }

        public void close() {
            try {
                // Flushes the samples LAME still holds into the last frames; an IOException here
                // is only logged and skips lame_close and out.close.
                out.write(mp3, 0, lame.lame_encode_flush(flags, mp3, 0, mp3.length));
                lame.lame_close(flags);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Opus in an Ogg file, one packet each 20 ms. */
    private static class OggEncoder implements Encoder {
        private final OpusEncoder opus;
        private final OpusFile file;
        /**
         * One 20 ms frame of interleaved samples, filled across encode calls.
         */
        private final short[] frame;
        private final byte[] packet = new byte[1500];
        private final int channels;
        /**
         * Shorts already in frame, carried over between encode calls.
         */
        private int filled;
        /**
         * Ogg granule position, counted in 48 kHz samples as Ogg Opus requires whatever the input
         * rate.
         */
        private long granule;

        OggEncoder(File path, int sampleRate, int channels, int bitRate) throws Exception {
            // A rate or channel count Opus can't take makes this throw, which startRecording
            // reports as a failed start.
            opus = new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_AUDIO);
            // Settings hold kbit/s; Concentus takes bit/s.
            opus.setBitrate(bitRate * 1000);
            OpusInfo info = new OpusInfo();
            info.setNumChannels(channels);
            info.setSampleRate(sampleRate);
            // Pre-skip is stored in 48 kHz samples, so the lookahead at the input rate is scaled:
            // a lookahead of 100 at 16000 Hz becomes 300.
            info.setPreSkip(opus.getLookahead() * 48000 / sampleRate);
            file = new OpusFile(new FileOutputStream(path), info, new OpusTags());
            // sampleRate / 50 is 20 ms per channel; at 16000 Hz stereo that is 320 × 2 = 640
            // shorts.
            frame = new short[sampleRate / 50 * channels];
            this.channels = channels;
        }

        public void encode(short[] samples) throws IOException {
            int offset = 0;
            while (offset < samples.length) {
                // Copies what fits in the frame; a buffer longer than a frame yields several
                // packets and the remainder waits in frame for the next call.
                int n = Math.min(frame.length - filled, samples.length - offset);
                System.arraycopy(samples, offset, frame, filled, n);
                filled += n;
                offset += n;
                if (filled == frame.length) {
                    writeFrame();
                }
            }
        }

        private void writeFrame() throws IOException {
            try {
                // frame.length / channels is the per-channel frame size Opus expects, 320 at 16000
                // Hz.
                int length = opus.encode(frame, 0, frame.length / channels, packet, 0, packet.length);
                // Trimmed to the real packet length because packet is reused.
                OpusAudioData data = new OpusAudioData(Arrays.copyOf(packet, length));
                // 960 granule units per packet, 20 ms at 48 kHz whatever the input rate.
                granule += 48000 / 50;
                data.setGranulePosition(granule);
                file.writeAudioData(data);
                // Reset only after a successful write; a failure propagates and ends the
                // recording.
                filled = 0;
            } catch (Exception e) {
                // Encoder and library failures become IOException, so the recording thread reports
                // them with error code 2.
                throw new IOException(e);
            }
        }

        public void close() {
            try {
                // Samples left in a partly filled frame are not encoded, so up to 20 ms at the end
                // is not written.
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
