package unnamed;

import io.flutter.embedding.engine.renderer.e;

/** The Flutter texture that the preview is drawn into. */
public final class SurfaceSession {
    public final e.Entry textureEntry;
    public final long textureId;

    public SurfaceSession(e.Entry entry) {
        textureEntry = entry;
        textureId = entry.id();
    }
}
