package unnamed;

/** Executor work: 1 pushes the overlay bitmap, 2 ends a playing video, 3 tears the stream down. */
public final class ControlTask implements Runnable {
    private final CameraStreamPlugin plugin;
    private final byte kind;

    public ControlTask(CameraStreamPlugin plugin, byte kind) {
        this.plugin = plugin;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            plugin.updateBitmap();
        } else if (kind == 2) {
            if (plugin.videoPlayer != null) plugin.stopPlayback(null);
        } else if (kind == 3) {
            plugin.stopStreaming();
        }
    }
}
