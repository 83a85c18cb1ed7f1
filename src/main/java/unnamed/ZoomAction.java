/*
 * The factor is narrowed from double to float; with no camera2Source the call does nothing, and
 * the queued work still answers success.
 */
package unnamed;

/** Zooms the camera source, when there is one. */
public final class ZoomAction implements PluginAction {
    private final CameraStreamPlugin plugin;
    private final double factor;

    public ZoomAction(CameraStreamPlugin plugin, double factor) {
        this.plugin = plugin;
        this.factor = factor;
    }

    @Override
    public void invoke() {
        Camera2Source source = plugin.camera2Source;
        if (source != null) source.setZoom((float) factor);
    }
}
