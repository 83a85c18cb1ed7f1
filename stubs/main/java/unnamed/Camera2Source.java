// Stand-in for the streaming library's camera source: which camera it faces (1 back, 2 front) and
// its zoom; no camera is opened.
package unnamed;

import android.content.Context;

public class Camera2Source extends VideoSource {
    public int facing = 1;
    public float zoom = 1f;

    public Camera2Source(Context context) {
    }

    public void switchCamera() {
        facing = facing == 1 ? 2 : 1;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }
}
