/*
 * Kind 0 passes the value as a nullable Boolean to updateOrientation, with 0 as its third
 * argument. Otherwise the value is image bytes: null clears the overlay picture, bytes that do not
 * decode fail as invalid arguments, and a decoded picture goes straight to updateBitmap when a
 * render item exists, else through updateOverlay.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** 0 applies an orientation, 1 shows the overlay picture from its encoded bytes. */
public final class ValueAction implements PluginAction {
    private final CameraStreamPlugin plugin;
    private final Object value;
    private final byte kind;

    public ValueAction(CameraStreamPlugin plugin, Object value, byte kind) {
        this.plugin = plugin;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void invoke() throws MediaException {
        if (kind == 0) {
            CameraStreamPlugin.updateOrientation(plugin, (Boolean) value, 0);
            return;
        }
        byte[] data = (byte[]) value;
        Bitmap bitmap = null;
        if (data != null) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Failing here leaves the previous overlayBitmap in place, since the field is set only
            // afterwards.
            if (bitmap == null) throw new MediaException("media_failure", "Invalid native media arguments.");
        }
        plugin.overlayBitmap = bitmap;
        if (bitmap != null && plugin.currentItem != null) {
            plugin.updateBitmap();
        } else {
            plugin.updateOverlay();
        }
    }
}
