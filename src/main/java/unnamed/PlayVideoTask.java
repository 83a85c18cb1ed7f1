package unnamed;

/** Kind 3: starts a video file in the broadcast; stopPlayback answers the call when it ends. */
public final class PlayVideoTask implements Runnable {
    private final CameraStreamPlugin plugin;
    private final String path;
    private final boolean loop;
    private final MethodResult result;
    private final byte kind;

    public PlayVideoTask(CameraStreamPlugin plugin, String path, boolean loop, MethodResult result, byte kind) {
        this.plugin = plugin;
        this.path = path;
        this.loop = loop;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        VideoPlayer player = null;
        if (kind == 3 && plugin.cameraSession != null) {
            // A video already playing ends first, so the new player counts from the new generation.
            if (plugin.videoPlayer != null) plugin.stopPlayback(null);
            try {
                player = new VideoPlayer(plugin, path, loop);
            } catch (Exception e) {
                player = null;
            }
        }
        if (player == null) {
            plugin.mainHandler.post(new ResultTask("Could not play the video file.", result, (byte) 12));
            return;
        }
        plugin.videoPlayer = player;
        plugin.pendingResult = result;
        plugin.audioSource.playback = true;
        plugin.updateOverlay();
    }
}
