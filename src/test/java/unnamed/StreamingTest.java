/*
 * Covers starting and ending a stream through the channel. It checks starts that reach the
 * loopback server and refusals for denied permissions and bad or unsupported arguments, along with
 * a queued start superseded by a later one and connection failures reported as events. It also
 * checks how stop, finish, release and dispose differ in when they answer. CameraStreamer connects
 * over plain TCP, so a connection accepted on the test's server socket shows the stream reached
 * its URL.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class StreamingTest extends ChannelTest {
    @Test
    public void startStreamsToTheServer() throws Exception {
        grant();
        assertEquals("success: null", call("start", stream()).toString());
        // accept shows that the stream thread connected to the loopback URL.
        server.accept().close();
        assertTrue(plugin.isActive());
        // Width, height, bitrate and fps from stream's defaults, followed by 0.
        assertEquals(Arrays.asList(1280, 720, 2500000, 30, 0), plugin.previewSize);
        // hevc false in stream's defaults selects the AVC encoder.
        assertEquals("video/avc", plugin.cameraSession.videoEncoder().mime);
    }

    @Test
    public void startWithHevcUsesTheHevcEncoder() throws Exception {
        grant();
        assertEquals("success: null", call("start", stream("hevc", true)).toString());
        assertEquals("video/hevc", plugin.cameraSession.videoEncoder().mime);
    }

    @Test
    public void startRefusesBadArgumentsAndDeniedPermissions() throws Exception {
        // Without a grant, start shows a dialog; the denial is answered during reply, so no await
        // is needed.
        Answer denied = send("start", stream());
        reply(false);
        assertEquals("error: The camera or microphone permission was denied.", denied.toString());
        grant();
        // A null url or height, sent as a key with a null value, is invalid; width 1279 instead of
        // 1280 is well formed but refused as an unsupported quality.
        assertEquals("error: Invalid native media arguments.", call("start", stream("url", null)).toString());
        assertEquals("error: Invalid native media arguments.", call("start", stream("height", null)).toString());
        assertEquals("error: The camera or video encoder does not support this quality.",
                call("start", stream("width", 1279)).toString());
        // None of these refusals left the plugin active.
        assertFalse(plugin.isActive());
    }

    @Test
    public void aLaterStartSupersedesAnEarlierOne() throws Exception {
        grant();
        CountDownLatch busy = new CountDownLatch(1);
        // Hold occupies the plugin's executor, so both starts queue behind it; once it is released
        // the earlier one is refused and only the later one runs.
        plugin.executor.execute(new Hold(busy));
        Answer first = send("start", stream());
        Answer second = send("start", stream());
        busy.countDown();
        assertEquals("error: A native media operation is already in progress.", await(first).toString());
        assertEquals("success: null", await(second).toString());
    }

    @Test
    public void aRefusedConnectionSendsFailedWhileActiveOnly() throws Exception {
        grant();
        ServerSocket closed = new ServerSocket(0);
        // Binding and closing a socket gives a local port nothing listens on, so the stream
        // thread's connect is refused.
        closed.close();
        call("start", stream("url", "rtmp://127.0.0.1:" + closed.getLocalPort() + "/live"));
        // The failure is posted to the main looper from the stream thread, so the looper is pumped
        // for up to 500 rounds of 10 ms until the event arrives.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Collections.singletonList("failed"), events);
        // After finish the plugin is no longer active, so a later reportFailure sends no second
        // event.
        call("finish", null);
        plugin.reportFailure("Connection reset");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
    }

    @Test
    public void stopAnswersAtOnceAndThenTearsDown() throws Exception {
        grant();
        call("start", stream());
        Socket client = server.accept();
        // send, not call: stop's answer is already done when send returns, before the teardown
        // that drain then waits for.
        assertEquals("success: null", send("stop", null).toString());
        drain();
        assertFalse(plugin.isActive());
        assertFalse(plugin.cameraSession.streaming);
        // Teardown closes the socket, so readAllBytes reaches end of stream; the five-second
        // timeout makes it throw if the socket stayed open.
        client.setSoTimeout(5000);
        client.getInputStream().readAllBytes();
    }

    @Test
    public void finishAnswersAfterTheTeardown() throws Exception {
        grant();
        call("start", stream());
        CameraStreamer session = plugin.cameraSession;
        // Unlike stop, finish answers only after the teardown, so streaming is false and the
        // active token is -1 as soon as call returns.
        assertEquals("success: null", call("finish", null).toString());
        assertFalse(session.streaming);
        assertEquals(-1, plugin.activeToken);
    }

    @Test
    public void releaseTearsDownAndReleasesThePreview() throws Exception {
        grant();
        call("previewStart", null);
        call("start", stream());
        SurfaceSession surface = plugin.surfaceSession;
        CameraStreamer session = plugin.cameraSession;
        assertEquals("success: null", call("release", null).toString());
        // Idles the main looper once more before the preview texture is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(session.streaming);
        assertNull(plugin.surfaceSession);
        assertTrue(surface.textureEntry.released);
    }

    @Test
    public void disposeAnswersLast() throws Exception {
        grant();
        call("previewStart", null);
        call("start", stream());
        CameraStreamer session = plugin.cameraSession;
        // dispose answers only after both the streaming session and the preview surface are gone.
        assertEquals("success: null", call("dispose", null).toString());
        assertFalse(session.streaming);
        assertNull(plugin.cameraSession);
        assertNull(plugin.surfaceSession);
    }
}
