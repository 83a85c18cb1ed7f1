/*
 * accept receives the permission reply; on a grant it queues this object through postTask, and on
 * a denial it answers an error at once. invoke refuses when streamToken has changed since the
 * call, then reads and checks the argument map. It configures the plugin in order: session and
 * source, video setup, optional text and clock overlays, orientation and overlay. Only then does
 * it mark the token active and ready and start the stream.
 */
package unnamed;

import java.util.Map;
import java.util.function.Consumer;

/** Answers start's permission request; granted, it queues itself as the work that starts the stream. */
public final class StartPermissionCallback implements Consumer<Boolean>, PluginAction {
    private final int token;
    private final CameraStreamPlugin plugin;
    private final MethodResult result;
    /**
     * The raw map from the Dart call, whose keys invoke looks up by name.
     */
    private final Map map;

    public StartPermissionCallback(int token, CameraStreamPlugin plugin, MethodResult result, Map map) {
        this.token = token;
        this.plugin = plugin;
        this.result = result;
        this.map = map;
    }

    @Override
    public void accept(Boolean granted) {
        if (granted) {
            plugin.postTask(result, this);
        } else {
            result.error("media_failure", "The camera or microphone permission was denied.", null);
        }
    }

    /** The value under key; a required one missing, or one of another type, is invalid. */
    private Object argument(String key, Class<?> type, boolean required) throws MediaException {
        Object value = map.get(key);
        // A missing optional key gives null; a present value of the wrong type always fails, e.g.
        // width sent as a Double.
        if (value == null ? required : !type.isInstance(value)) {
            throw new MediaException("media_failure", "Invalid native media arguments.");
        }
        return value;
    }

    @Override
    public void invoke() throws Exception {
        // streamToken has changed since this request took its token, so the request is stale.
        if (token != plugin.streamToken) {
            throw new MediaException("media_failure", "A native media operation is already in progress.");
        }
        String url = (String) argument("url", String.class, true);
        // Only Boolean.TRUE gives true; a missing key or any other value gives false.
        boolean camera = ValueUtils.areEqual(map.get("camera"), Boolean.TRUE);
        // Never null here, since argument rejects a required key that is missing or not an
        // Integer.
        int width = (Integer) argument("width", Integer.class, true);
        int height = (Integer) argument("height", Integer.class, true);
        int bitrate = (Integer) argument("bitrate", Integer.class, true);
        int fps = (Integer) argument("fps", Integer.class, true);
        boolean hevc = Boolean.TRUE.equals(argument("hevc", Boolean.class, false));
        String text = (String) argument("text", String.class, false);
        boolean clock = Boolean.TRUE.equals(argument("clock", Boolean.class, false));

        CameraStreamer session = plugin.createCameraSession(camera);
        plugin.switchSource(session, camera);
        plugin.copyBitmapOnly = camera;
        plugin.prepareVideo(session, width, height, bitrate, fps, hevc);
        plugin.hasPendingSize = true;
        // When text is absent, this code leaves overlayTask as it was; the same holds for
        // clockTask when clock is not true.
        if (text != null) plugin.overlayTask = new OverlayTask(text);
        if (clock) plugin.clockTask = new ClockOverlay();
        CameraStreamPlugin.updateOrientation(plugin, null, 3);
        plugin.updateOverlay();
        plugin.activeToken = token;
        // Ready before the stream starts, so a failure that its connection reports at once counts.
        plugin.ready = true;
        session.startStream(url);
    }
}
