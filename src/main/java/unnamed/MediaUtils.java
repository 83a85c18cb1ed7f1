package unnamed;

import android.content.Context;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class MediaUtils {
    private MediaUtils() {
    }

    /** The default display's rotation in degrees: 0, 90, 180 or 270. */
    public static int displayRotation(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return manager.getDefaultDisplay().getRotation() * 90;
    }

    /** Little-endian 16-bit PCM; an odd length has no whole last sample. */
    public static short[] toPcmSamples(byte[] data) {
        if (data.length % 2 != 0) throw new IllegalArgumentException("Odd PCM length: " + data.length);
        short[] samples = new short[data.length / 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }
}
