// Stand-in for the streaming library's logger, to android.util.Log.
package unnamed;

import android.util.Log;

public final class AppLog {
    private AppLog() {
    }

    public static void warn(String message) {
        Log.w("CameraStreamer", message);
    }

    public static void error(String message) {
        Log.e("CameraStreamer", message);
    }
}
