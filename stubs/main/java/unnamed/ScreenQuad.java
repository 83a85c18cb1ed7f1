// Stand-in for the streaming library's frame quad filter.
package unnamed;

import java.nio.FloatBuffer;

public class ScreenQuad extends RenderItem {
    public float aspectRatio;
    public FloatBuffer vertexBuffer;
}
