// Stand-in for the streaming library's image filter: a picture at a position and scale, in percent.
package unnamed;

import android.graphics.Bitmap;

public class ImageRenderItem extends RenderItem {
    public volatile Bitmap image;
    public float scaleX;
    public float scaleY;
    public float positionX;
    public float positionY;

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setScale(float x, float y) {
        scaleX = x;
        scaleY = y;
    }

    public void setPosition(float x, float y) {
        positionX = x;
        positionY = y;
    }
}
