// Stand-in for the streaming library's main renderer: its matrices and the SurfaceTexture that
// sources draw into.
package unnamed;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;

public class MainRender {
    public final float[] rotationMatrix = identity();
    public final float[] mvpMatrix = identity();
    public final float[] scaleMatrix = identity();
    public volatile SurfaceTexture surfaceTexture;

    private static float[] identity() {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        return matrix;
    }
}
