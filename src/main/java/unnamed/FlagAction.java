package unnamed;

/** 0 chooses the front camera, 1 turns the overlay inset on or off, 2 plays a beep. */
public final class FlagAction implements PluginAction {
    private final CameraStreamPlugin plugin;
    private final boolean flag;
    private final byte kind;

    public FlagAction(CameraStreamPlugin plugin, boolean flag, byte kind) {
        this.plugin = plugin;
        this.flag = flag;
        this.kind = kind;
    }

    @Override
    public void invoke() {
        if (kind == 0) {
            plugin.setFrontCamera(flag);
        } else if (kind == 1) {
            plugin.overlayEnabled = flag;
            plugin.updateOverlay();
        } else if (kind == 2) {
            plugin.playBeep(flag);
        }
    }
}
