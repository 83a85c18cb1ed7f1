/*
 * Both public constructors fill the private one and leave either plugin or result null, so kind 13
 * needs the plugin form and other kinds the result form. A null message answers success with null;
 * any other message becomes a media_failure error that carries it.
 */
package unnamed;

/** On the main thread: kind 12 answers a call, kind 13 sends an event when one listens. */
public final class ResultTask implements Runnable {
    private final CameraStreamPlugin plugin;
    private final String message;
    private final MethodResult result;
    private final byte kind;

    public ResultTask(String message, MethodResult result, byte kind) {
        this(null, message, result, kind);
    }

    public ResultTask(CameraStreamPlugin plugin, String message, byte kind) {
        this(plugin, message, null, kind);
    }

    private ResultTask(CameraStreamPlugin plugin, String message, MethodResult result, byte kind) {
        this.plugin = plugin;
        this.message = message;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 13) {
            // The sink is read once, so a cancel between the check and the send cannot turn it
            // null.
            EventSink sink = plugin.eventSink;
            if (sink != null) sink.success(message);
        } else if (message == null) {
            result.success(null);
        } else {
            result.error("media_failure", message, null);
        }
    }
}
