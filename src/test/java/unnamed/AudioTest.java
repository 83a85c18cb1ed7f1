/*
 * Feeds the shadow AudioRecord a steady MICROPHONE_LEVEL so that microphone samples can be
 * recognized, then checks what reaches the stream or the beep track. Streaming checks read 16-bit
 * little-endian samples from a socket accepted on ChannelTest's server. Beep checks count zero
 * crossings in ShadowBeepAudioTrack's last buffer, and timeout checks advance the main looper
 * clock by hand.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

public class AudioTest extends ChannelTest {
    /**
     * Any level works as long as no identification sample equals it; here those samples run from
     * -1 down to -22050.
     */
    static final short MICROPHONE_LEVEL = 1000;

    /** A microphone that hears a steady level. */
    static final class SteadyMicrophone implements ShadowAudioRecord.AudioRecordSource {
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            Arrays.fill(data, offset, offset + size, MICROPHONE_LEVEL);
            return size;
        }
    }

    @Before
    public void listen() {
        ShadowAudioRecord.setSource(new SteadyMicrophone());
        // Cleared so that a later null shows no beep was played.
        ShadowBeepAudioTrack.lastSamples = null;
        grant();
    }

    @Test
    public void identificationPlaysIntoTheStreamInPlaceOfTheMicrophone() throws Exception {
        call("start", stream());
        Socket client = server.accept();
        // 22050 samples are half a second at 44.1 kHz.
        short[] samples = new short[22050];
        byte[] bytes = new byte[2 * samples.length];
        for (int i = 0; i < samples.length; i++) {
            // Values -1, -2, and so on: all negative, so none equals MICROPHONE_LEVEL, and the
            // first is -1, which marks where the read loop stops.
            samples[i] = (short) -(i + 1);
            // Low byte first, matching the little-endian reading of toPcmSamples; e.g. -2 gives
            // 0xFE then 0xFF.
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        assertEquals("success: null", call("identification", bytes).toString());
        DataInputStream in = new DataInputStream(client.getInputStream());
        short sample;
        int heard = 0;
        // Reads up to the first -1, the start of the identification, and counts the microphone
        // samples heard before it.
        while ((sample = Short.reverseBytes(in.readShort())) != -1) {
            if (sample == MICROPHONE_LEVEL) heard++;
        }
        short[] played = new short[samples.length];
        // The -1 that ended the loop is the first played sample.
        played[0] = sample;
        for (int i = 1; i < played.length; i++) played[i] = Short.reverseBytes(in.readShort());
        assertTrue(heard > 0);
        // The identification arrives whole and in order, with no microphone sample mixed in.
        assertArrayEquals(samples, played);
    }

    @Test
    public void identificationAnswersErrors() throws Exception {
        // An odd byte count has no whole last sample, so it is rejected as invalid arguments.
        assertEquals("error: Invalid native media arguments.", send("identification", new byte[3]).toString());
        // Before start there is no stream to play into, and this busy message is the answer; 88200
        // bytes are one second of samples.
        assertEquals("error: A native media operation is already in progress.",
                send("identification", new byte[88200]).toString());
        call("start", stream());
        Answer dropped = send("identification", new byte[88200]);
        // After stop the samples are never played, so only the timeout can answer the call.
        send("stop", null);
        drain();
        // 5999 ms leaves the call open; one more millisecond reaches the 6000 ms timeout and its
        // error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5999));
        assertEquals(false, dropped.done);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("error: The identification was not played in time.", dropped.toString());
    }

    /** Zero crossings of a 90 ms tone at 44.1 kHz: two a cycle. */
    static int crossings(short[] samples) {
        // Counts sign changes between neighbours; e.g. 1320 Hz over 0.09 s is 118.8 cycles, about
        // 238 crossings.
        int count = 0;
        for (int i = 1; i < samples.length; i++) {
            if ((samples[i - 1] < 0) != (samples[i] < 0)) count++;
        }
        return count;
    }

    @Test
    public void clickPlaysAHighOrLowBeep() throws Exception {
        assertEquals("success: null", call("click", map("on", true)).toString());
        // 3969 samples are 90 ms at 44.1 kHz: 44100 × 0.09.
        assertEquals(3969, ShadowBeepAudioTrack.lastSamples.length);
        assertEquals(44100, ShadowBeepAudioTrack.lastSampleRate);
        // On gives the high tone, 1320 Hz, about 237.6 crossings, within 2.
        assertEquals(2 * 1320 * 0.09, crossings(ShadowBeepAudioTrack.lastSamples), 2);
        call("click", map("on", false));
        // Off gives the low tone, 880 Hz, about 158.4 crossings.
        assertEquals(2 * 880 * 0.09, crossings(ShadowBeepAudioTrack.lastSamples), 2);
    }

    @Test
    public void deadmanWarningBeepsOnlyForAnActiveStream() throws Exception {
        call("start", stream());
        assertEquals("success: null", call("deadmanWarning", null).toString());
        assertEquals(2 * 1320 * 0.09, crossings(ShadowBeepAudioTrack.lastSamples), 2);
        ShadowBeepAudioTrack.lastSamples = null;
        // A warning stamped 2001 ms ago is past the 2000 ms window, so it stays silent even with
        // the current token.
        new DeadmanWarningAction(plugin, plugin.streamToken, SystemClock.elapsedRealtime() - 2001).invoke();
        assertNull(ShadowBeepAudioTrack.lastSamples);
        call("stop", null);
        // After stop the plugin is no longer active, so the call still succeeds but plays nothing.
        assertEquals("success: null", call("deadmanWarning", null).toString());
        assertNull(ShadowBeepAudioTrack.lastSamples);
    }

    @Test
    public void aStoppingStreamIsSilent() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        short[] frame = new short[1024];
        plugin.audioSource.start();
        // Hold is queued with the latch ahead of the stop, so the stop work waits until the latch
        // opens.
        plugin.executor.execute(new Hold(busy));
        send("stop", null);
        plugin.audioSource.read(frame);
        // The frame is already zero while the stop work waits, so audio is silenced as soon as
        // stop is received.
        assertEquals(0, frame[0]);
        busy.countDown();
        drain();
        plugin.audioSource.read(frame);
        // Once the executor drains, the microphone level is heard again, so the silence lasts only
        // until the stop work has run.
        assertEquals(MICROPHONE_LEVEL, frame[0]);
        // Releases the recorder that this check started by hand.
        plugin.audioSource.stop();
    }
}
