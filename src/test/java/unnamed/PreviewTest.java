/*
 * Covers the camera preview through the channel: previewStart showing the camera on a texture,
 * previewStop releasing it while a stream goes on, orientation rebuilding the filter chain, camera
 * switching and zoom. The assertions read Camera2Source's facing, 1 for back and 2 for front, and
 * the texture entry's released flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PreviewTest extends ChannelTest {
    @Test
    public void previewStartShowsTheCameraOnATexture() throws Exception {
        grant();
        // With no arguments the preview uses the front camera, facing 2.
        assertEquals("success: null", call("previewStart", null).toString());
        // The preview reaches Dart as a "preview" UI call carrying the texture id and the 1280 x
        // 720 size.
        MethodCall preview = uiCalls.get(0);
        assertEquals("preview", preview.method);
        assertEquals(map("textureId", plugin.surfaceSession.textureId, "width", 1280, "height", 720), preview.arguments);
        assertTrue(plugin.camera2Source.isRunning());
        assertEquals(2, plugin.camera2Source.facing);
        // A second previewStart while previewing turns the running preview to the back camera.
        call("previewStart", map("frontCamera", false));
        assertEquals(1, plugin.camera2Source.facing);
    }

    @Test
    public void previewStopReleasesTheTextureAndKeepsTheStream() throws Exception {
        grant();
        call("previewStart", null);
        call("start", stream());
        SurfaceSession surface = plugin.surfaceSession;
        assertEquals("success: null", call("previewStop", null).toString());
        // The release reaches Dart only after drain, once the executor's work and its main-thread
        // posts have run; the stream stays active throughout.
        drain();
        assertEquals("previewReleased", uiCalls.get(uiCalls.size() - 1).method);
        assertTrue(surface.textureEntry.released);
        assertTrue(plugin.isActive());
        assertTrue(plugin.cameraSession.streaming);
    }

    @Test
    public void aPreviewAllowedAfterPreviewStopIsRefused() throws Exception {
        // No grant, so the preview waits on a dialog; previewStop arrives first, and the late
        // Allow then makes previewStart fail without creating a camera session.
        Answer late = send("previewStart", null);
        call("previewStop", null);
        reply(true);
        assertEquals("error: A native media operation is already in progress.", await(late).toString());
        assertNull(plugin.cameraSession);
    }

    @Test
    public void orientationRebuildsTheChain() throws Exception {
        grant();
        call("previewStart", null);
        assertEquals("success: null", call("orientation", map("portrait", true)).toString());
        // In portrait the aspect ratio is 720 / 1280 = 0.5625, and the ScreenQuad first in the
        // chain takes the same value.
        assertEquals(0.5625f, plugin.aspectRatio(), 0f);
        ScreenQuad frame = (ScreenQuad) plugin.cameraSession.glInterface.filters().get(0);
        assertEquals(0.5625f, frame.aspectRatio, 0f);
        // With no arguments orientation follows the device configuration, switched here to
        // landscape, and landscape without overlays leaves the chain empty.
        RuntimeEnvironment.setQualifiers("land");
        call("orientation", null);
        assertFalse(plugin.portrait);
        assertTrue(plugin.cameraSession.glInterface.filters().isEmpty());
    }

    @Test
    public void switchCameraHoldsForTheNextSource() throws Exception {
        grant();
        call("previewStart", null);
        assertEquals("success: null", call("switchCamera", map("frontCamera", false)).toString());
        assertEquals(1, plugin.camera2Source.facing);
        // A newly built source also faces back, so the choice outlives the current source.
        assertEquals(1, plugin.createCamera2Source().facing);
    }

    @Test
    public void zoomSetsTheCameraZoomWhenThereIsOne() throws Exception {
        // zoom answers success even before any camera exists.
        assertEquals("success: null", call("zoom", map("factor", 2.0)).toString());
        grant();
        call("previewStart", null);
        call("zoom", map("factor", 2.0));
        // The double argument reaches the camera as the float 2.0.
        assertEquals(2.0f, plugin.camera2Source.zoom, 0f);
    }
}
