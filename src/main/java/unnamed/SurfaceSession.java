package unnamed;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

/** The Flutter texture that the preview is drawn into. */
public final class SurfaceSession {
    public final FlutterRenderer.SurfaceTextureEntry textureEntry;
    public final long textureId;

    public SurfaceSession(FlutterRenderer.SurfaceTextureEntry entry) {
        textureEntry = entry;
        textureId = entry.id();
    }
}
