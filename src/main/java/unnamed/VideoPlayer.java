/*
 * The constructor records playbackGeneration, wraps the main renderer's texture in a Surface and
 * prepares and starts the MediaPlayer synchronously. If that fails, both are released and the
 * exception passes on. The listeners only set message and queue run on the executor, where the
 * generation check decides whether stopPlayback still applies.
 */
package unnamed;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

/**
 * Plays a file into the main renderer's SurfaceTexture. Its end or error hands stopPlayback to
 * the plugin's executor, unless a stop has come since the player started.
 */
public final class VideoPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Runnable {
    private final CameraStreamPlugin plugin;
    private final int generation;
    private final MediaPlayer player = new MediaPlayer();
    private final Surface surface;
    /**
     * Null for a normal end and an error text otherwise; it is set in a listener and read when run
     * executes on the executor.
     */
    private volatile String message;

    public VideoPlayer(CameraStreamPlugin plugin, String path, boolean loop) throws IOException {
        this.plugin = plugin;
        // Taken once, so after playbackGeneration moves on, this player's later end or error is
        // ignored.
        generation = plugin.playbackGeneration;
        surface = new Surface(plugin.cameraSession.glInterface.renderManager.mainRender.surfaceTexture);
        try {
            player.setDataSource(path);
            player.setLooping(loop);
            player.setSurface(surface);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            player.release();
            surface.release();
            throw e;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        message = null;
        plugin.executor.execute(this);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        message = "Could not play the video file.";
        plugin.executor.execute(this);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void run() {
        if (plugin.playbackGeneration == generation) plugin.stopPlayback(message);
    }

    public void stop() {
        try {
            // The player and surface are released even when stop throws, e.g. for a player already
            // in an error state.
            player.stop();
        } finally {
            player.release();
            surface.release();
        }
    }
}
