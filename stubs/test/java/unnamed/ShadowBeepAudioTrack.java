// Stand-in for the device's audio output, for the tests: a Robolectric shadow of AudioTrack that
// accepts static-mode short[] writes, which Robolectric leaves unshadowed, and keeps the last ones.
package unnamed;

import android.media.AudioTrack;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowBeepAudioTrack extends ShadowAudioTrack {
    public static volatile short[] lastSamples;
    public static volatile int lastSampleRate;
    @RealObject
    private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        lastSampleRate = track.getSampleRate();
        lastSamples = Arrays.copyOfRange(data, offset, offset + size);
        return size;
    }
}
