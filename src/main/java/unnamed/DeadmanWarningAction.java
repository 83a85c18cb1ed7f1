package unnamed;

import android.os.SystemClock;

/** Beeps only for the stream that was active when the warning came, and only if it came recently. */
public final class DeadmanWarningAction implements PluginAction {
    private final CameraStreamPlugin plugin;
    private final int token;
    private final long time;

    public DeadmanWarningAction(CameraStreamPlugin plugin, int token, long time) {
        this.plugin = plugin;
        this.token = token;
        this.time = time;
    }

    @Override
    public void invoke() {
        if (token == plugin.streamToken && plugin.isActive() && SystemClock.elapsedRealtime() - time < 2000L) {
            plugin.playBeep(true);
        }
    }
}
