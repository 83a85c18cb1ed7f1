package unnamed;

/** Kind 1: the identification has played; answers success on the main thread unless the timeout has. */
public final class IdentificationCallback implements Runnable {
    private final CameraStreamPlugin plugin;
    private final CompletionFlag flag;
    private final MethodResult result;
    private final byte kind;

    public IdentificationCallback(CameraStreamPlugin plugin, CompletionFlag flag, MethodResult result, byte kind) {
        this.plugin = plugin;
        this.flag = flag;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1 && flag.compareAndSet(false, true)) {
            plugin.mainHandler.post(new ResultTask(null, result, (byte) 12));
        }
    }
}
