// Stand-in for Flutter's texture registry (the engine's renderer): each entry is a real
// SurfaceTexture under a new id.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

public final class FlutterRenderer {
    private long nextId;

    public synchronized SurfaceTextureEntry createSurfaceTexture() {
        return new SurfaceTextureEntry(nextId++);
    }

    public static final class SurfaceTextureEntry {
        private final long id;
        private final SurfaceTexture texture = new SurfaceTexture(0);
        public volatile boolean released;

        SurfaceTextureEntry(long id) {
            this.id = id;
        }

        public long id() {
            return id;
        }

        public SurfaceTexture surfaceTexture() {
            return texture;
        }

        public void release() {
            texture.release();
            released = true;
        }
    }
}
