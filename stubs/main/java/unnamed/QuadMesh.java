// Stand-in for the streaming library's base quad filter: program handles, vertices and matrices.
package unnamed;

import java.nio.FloatBuffer;

public class QuadMesh extends RenderItem {
    public int programId;
    public int positionHandle;
    public int texCoordHandle;
    public int mvpMatrixHandle;
    public int texMatrixHandle;
    public int samplerHandle;
    public FloatBuffer vertexBuffer;
    public final float[] mvpMatrix = new float[16];
    public final float[] texMatrix = new float[16];
}
