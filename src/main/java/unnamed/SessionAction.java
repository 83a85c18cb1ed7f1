/*
 * Kinds 0 and 4, and any kind not listed, fall to the default branch and only release the session.
 * Kind 2 stops streaming before releasing, kind 3 only stops streaming, and kind 1 ends the video
 * with a null message.
 */
package unnamed;

/** 0 previewStop, 1 stopVideo, 2 release, 3 finish, 4 dispose. */
public final class SessionAction implements PluginAction {
    private final CameraStreamPlugin plugin;
    private final byte kind;

    public SessionAction(CameraStreamPlugin plugin, byte kind) {
        this.plugin = plugin;
        this.kind = kind;
    }

    @Override
    public void invoke() {
        switch (kind) {
            case 1:
                plugin.stopPlayback(null);
                break;
            case 2:
                plugin.stopStreaming();
                plugin.releaseSession();
                break;
            case 3:
                plugin.stopStreaming();
                break;
            default:
                plugin.releaseSession();
                break;
        }
    }
}
