// Stand-in for the streaming library's bitmap filter: a picture in a box, in fractions of the frame.
package unnamed;

import android.graphics.Bitmap;

public class BitmapRenderItem extends RenderItem {
    public volatile Bitmap bitmap;
    public float aspectRatio;
    public float positionX;
    public float positionY;
    public float sizeX;
    public float sizeY;

    public void setFrame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
