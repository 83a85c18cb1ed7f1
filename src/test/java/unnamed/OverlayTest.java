/*
 * Checks how overlay pictures, text and the clock are placed in the GL filter chain of a running
 * stream under the landscape qualifier. Each test grants permissions, starts a stream through the
 * channel, sends overlay or slideshow calls and then reads the chain through chain() and the
 * bitmaps its items draw.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "land")
public class OverlayTest extends ChannelTest {
    List<RenderItem> chain() {
        return plugin.cameraSession.glInterface.filters();
    }

    @Test
    public void overlayShowsThePictureBeforeTheTextAndClock() throws Exception {
        grant();
        call("start", stream("text", "On air", "clock", true));
        assertEquals("success: null", call("overlay", png(Color.RED)).toString());
        List<RenderItem> chain = chain();
        ImageRenderItem picture = (ImageRenderItem) chain.get(0);
        // The picture goes first, ahead of the text and clock filters; createFilter is asked again
        // here and must give items equal to those already in the chain.
        assertEquals(Arrays.asList(picture, plugin.overlayTask.createFilter(), plugin.clockTask.createFilter()), chain);
        assertEquals(100f, picture.scaleX, 0f);
        assertEquals(Color.RED, picture.image.getPixel(0, 0));
        // The item draws from a bitmap of its own, not the plugin's decoded overlay.
        assertNotSame(plugin.overlayBitmap, picture.image);
        // A second picture updates the item already in the chain, which now shows green, and
        // leaves no GL command queued.
        call("overlay", png(Color.GREEN));
        assertTrue(plugin.cameraSession.glInterface.commandQueue.isEmpty());
        assertEquals(Color.GREEN, picture.image.getPixel(0, 0));
    }

    @Test
    public void slideshowMovesThePictureIntoTheInset() throws Exception {
        grant();
        call("start", stream());
        call("overlay", png(Color.RED));
        assertEquals("success: null", call("slideshow", map("enabled", true)).toString());
        // In slideshow mode the first item becomes a BitmapRenderItem holding the plugin's overlay
        // bitmap itself.
        BitmapRenderItem inset = (BitmapRenderItem) chain().get(0);
        assertSame(plugin.overlayBitmap, inset.bitmap);
        // In the 1280 x 720 frame these fractions make a 240 x 180 box 24 pixels in from the right
        // and top edges: 0.79375 + 0.1875 + 0.01875 = 1, and 0.01875 x 1280 = 24 = 720 / 30.
        assertEquals(Arrays.asList(0.79375f, 0.033333335f, 0.1875f, 0.25f),
                Arrays.asList(inset.positionX, inset.positionY, inset.sizeX, inset.sizeY));
        call("slideshow", map("enabled", false));
        // Turning slideshow off puts a full-frame ImageRenderItem back first.
        assertTrue(chain().get(0) instanceof ImageRenderItem);
    }

    @Test
    public void withoutACameraThePictureIsDrawnOverBlack() throws Exception {
        grant();
        call("start", stream("camera", false));
        // A transparent picture, so only what is drawn under it shows.
        call("overlay", png(Color.TRANSPARENT));
        call("slideshow", map("enabled", true));
        // Without a camera, slideshow keeps a full-frame ImageRenderItem instead of the inset, and
        // its recorded drawing begins by filling the 8 x 4 bitmap with black.
        ImageRenderItem picture = (ImageRenderItem) chain().get(0);
        // Robolectric's legacy canvas records what was drawn instead of drawing it.
        assertTrue(shadowOf(picture.image).getDescription().startsWith("Bitmap (8 x 4)draw color " + Color.BLACK));
    }

    @Test
    public void overlayWithoutBytesRemovesThePicture() throws Exception {
        grant();
        call("start", stream());
        call("overlay", png(Color.RED));
        // With no bytes the decoded overlay is dropped, and since this stream has no text or clock
        // the chain is left empty.
        assertEquals("success: null", call("overlay", null).toString());
        assertNull(plugin.overlayBitmap);
        assertTrue(chain().isEmpty());
    }

    @Test
    public void theClockTicksUntilStop() throws Exception {
        grant();
        call("start", stream("text", "On air", "clock", true));
        call("overlay", png(Color.RED));
        OverlayTask text = plugin.overlayTask;
        ClockOverlay clock = plugin.clockTask;
        // The clock's item, whose image is replaced each time the clock redraws.
        ImageRenderItem face = (ImageRenderItem) clock.createFilter();
        // After 200 ms the first face exists; 1100 ms later, more than a second on, a new bitmap
        // has replaced it.
        Thread.sleep(200);
        Bitmap first = face.image;
        Thread.sleep(1100);
        assertNotSame(first, face.image);
        // stop answers before its teardown, so drain waits for the executor and the main looper
        // before checking that the text task's future is cleared, both executors are shut down and
        // the clock has left the chain.
        call("stop", null);
        drain();
        assertTrue(text.future == null && text.executor.isShutdown() && clock.executor.isShutdown());
        assertFalse(chain().contains(face));
    }
}
