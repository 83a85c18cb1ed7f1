package unnamed;

import android.os.Handler;

/** Tells the Dart side about the preview, from the main thread's handler. */
public final class UiPoster {
    public final Handler handler;
    public final MethodChannel channel;

    public UiPoster(Handler handler, MethodChannel channel) {
        this.handler = handler;
        this.channel = channel;
    }
}
