package unnamed;

/**
 * Kind 3 runs a PluginAction on the executor and posts its answer to the main thread; kind 2 is
 * the identification timeout, which answers only if the callback has not.
 */
public final class DelayedTask implements Runnable {
    private final Object target;
    private final CameraStreamPlugin plugin;
    private final MethodResult result;
    private final byte kind;

    public DelayedTask(Object target, CameraStreamPlugin plugin, MethodResult result, byte kind) {
        this.target = target;
        this.plugin = plugin;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 2) {
            if (((CompletionFlag) target).compareAndSet(false, true)) {
                result.error("media_failure", "The identification was not played in time.", null);
            }
            return;
        }
        String message = null;
        try {
            ((PluginAction) target).invoke();
        } catch (MediaException e) {
            message = e.getMessage();
        } catch (Exception e) {
            message = "The native media operation failed.";
        }
        plugin.mainHandler.post(new ResultTask(message, result, (byte) 12));
    }
}
