/*
 * accept is the reply of runWithPermissions; on a grant it hands itself to postTask as queued
 * work. invoke checks its counter against previewCounter, creates the Flutter texture if there is
 * none, gets the camera session and selects the camera. It fixes a default video setup when there
 * is no preview size yet, then starts the preview and refreshes orientation and overlay.
 */
package unnamed;

import java.util.function.Consumer;

/** Answers previewStart's permission request; granted, it queues itself as the preview work. */
public final class PreviewPermissionCallback implements Consumer<Boolean>, PluginAction {
    private final int counter;
    private final CameraStreamPlugin plugin;
    private final MethodResult result;
    private final boolean front;

    public PreviewPermissionCallback(int counter, CameraStreamPlugin plugin, MethodResult result, boolean front) {
        this.counter = counter;
        this.plugin = plugin;
        this.result = result;
        this.front = front;
    }

    @Override
    public void accept(Boolean granted) {
        if (granted) {
            plugin.postTask(result, this);
        } else {
            result.error("media_failure", "The camera permission was denied.", null);
        }
    }

    @Override
    public void invoke() throws Exception {
        // A later previewStart has changed previewCounter, so this stale request fails instead of
        // touching the newer setup.
        if (counter != plugin.previewCounter) {
            throw new MediaException("media_failure", "A native media operation is already in progress.");
        }
        // The texture is created once and reused by later previews.
        if (plugin.surfaceSession == null) {
            plugin.surfaceSession = new SurfaceSession(plugin.renderer.createSurfaceTexture());
        }
        CameraStreamer session = plugin.createCameraSession(true);
        // A session that is already streaming keeps its current source.
        if (!session.streaming) plugin.switchSource(session, true);
        plugin.setFrontCamera(front);
        // Only a preview without a size picks these defaults: 1280x720 at 2.5 Mbit/s, 30 fps, no
        // HEVC.
        if (plugin.previewSize == null) plugin.prepareVideo(session, 1280, 720, 2500000, 30, false);
        plugin.streamOpen = true;
        plugin.startPreview(session);
        CameraStreamPlugin.updateOrientation(plugin, null, 3);
        plugin.updateOverlay();
    }
}
