/*
 * Owns one AudioRecord between start and stop, and both are synchronized with the read step, so a
 * frame is never read from a released recorder. Each read fills the caller's frame from the
 * microphone, zeroes it when muted or in playback, then overwrites it with the next slice of any
 * identificationRequest. When the last sample is copied, the request is cleared and its callback
 * runs on the reading thread. playing and position track that progress and are used only inside
 * read.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * The stream's audio input: microphone frames, silenced while muted or while a video plays, with
 * an identification request's samples played in their place.
 */
public final class AudioSource {
    public volatile IdentificationRequest identificationRequest;
    public volatile boolean muted;
    public volatile boolean playback;
    private AudioRecord record;
    private IdentificationRequest playing;
    private int position;

    public synchronized void start() {
        if (record != null) return;
        // 44.1 kHz mono 16-bit; the buffer is never smaller than 4096 bytes, even when the
        // reported minimum is smaller or negative.
        int size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096));
        record.startRecording();
    }

    public synchronized void stop() {
        if (record == null) return;
        record.stop();
        record.release();
        record = null;
    }

    public void read(short[] frame) {
        synchronized (this) {
            int count = record == null ? 0 : record.read(frame, 0, frame.length);
            // A short or failed read leaves the tail zeroed, e.g. 300 of 1024 samples read leaves
            // 724 zeros; with no recorder the whole frame is zero.
            Arrays.fill(frame, Math.max(count, 0), frame.length, (short) 0);
        }
        if (muted || playback) Arrays.fill(frame, (short) 0);
        IdentificationRequest request = identificationRequest;
        if (request == null) return;
        // A new request, even one replacing an unfinished one, restarts from sample 0.
        if (request != playing) {
            playing = request;
            position = 0;
        }
        // E.g. 22050 samples in 1024-sample frames: 21 full frames, then 546 in the 22nd, whose
        // rest keeps the microphone or silence.
        int count = Math.min(frame.length, request.samples.length - position);
        System.arraycopy(request.samples, position, frame, 0, count);
        position += count;
        if (position == request.samples.length) {
            identificationRequest = null;
            playing = null;
            request.callback.run();
        }
    }

    public void resetPlayback() {
        playback = false;
    }
}
