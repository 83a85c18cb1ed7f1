// Stand-in for the streaming library's video source: its size and whether it runs.
package unnamed;

import android.graphics.SurfaceTexture;

public abstract class VideoSource {
    public int width;
    public int height;
    public int fps;
    public boolean prepared;
    public volatile SurfaceTexture surfaceTexture;

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isRunning() {
        return surfaceTexture != null;
    }

    public void start(SurfaceTexture texture) {
        surfaceTexture = texture;
    }

    public void stop() {
        surfaceTexture = null;
    }
}
