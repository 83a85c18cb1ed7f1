// Stand-in for the streaming library's engine task; kind 0 attaches the preview surface.
package unnamed;

import android.view.Surface;

public final class EngineSurfaceTask implements Runnable {
    private final GlInterface engine;
    private final Surface surface;
    private final byte kind;

    public EngineSurfaceTask(GlInterface engine, Surface surface, byte kind) {
        this.engine = engine;
        this.surface = surface;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) engine.surface = surface;
    }
}
