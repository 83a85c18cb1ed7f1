/*
 * Plays the Dart side of MainActivity's channels in Robolectric tests. Before each test it
 * launches the activity, takes over its method and event channel handlers, and opens a loopback
 * server socket for the stream URL. Tests use send to hand a method call straight to the
 * activity's handler and await to pump the main looper until the Answer is done; call does both.
 * Calls the native side makes to Dart land in uiCalls and events in events, each in arrival order.
 * Helpers grant or answer permission dialogs, wait for the plugin's executor and build arguments,
 * and after each test dispose is called and the server closed.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.wwats.ww7ats.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The Dart side of MainActivity's channels: it calls methods, waits for answers, keeps UI calls and events. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChannelTest implements MethodCallHandler, EventSink {
    static final String CAMERA = "android.permission.CAMERA";
    static final String MICROPHONE = "android.permission.RECORD_AUDIO";
    static final String VIDEO = "/sdcard/Movies/clip.mp4";
    MainActivity activity;
    CameraStreamPlugin plugin;
    ServerSocket server;
    final List<MethodCall> uiCalls = new ArrayList<>();
    final List<Object> events = new ArrayList<>();

    /**
     * Records how a call was answered: error keeps only the message, dropping code and details,
     * and toString gives the "success: value" or "error: message" text the tests compare against.
     */
    static final class Answer implements MethodResult {
        /**
         * Set by each of the three callbacks, so await can stop polling once any of them has run.
         */
        boolean done;
        Object value;
        String error;

        public void success(Object result) {
            value = result;
            done = true;
        }

        public void error(String code, String message, Object details) {
            error = message;
            done = true;
        }

        /**
         * Reported as an error so it prints as error: notImplemented.
         */
        public void notImplemented() {
            error = "notImplemented";
            done = true;
        }

        public String toString() {
            return error != null ? "error: " + error : "success: " + value;
        }
    }

    @Before
    public void launch() throws Exception {
        // setup drives the activity through create, start and resume, so the plugin and both
        // channels exist before their handlers are taken over.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = activity.plugin;
        // From here on, calls the native side makes towards Dart reach onMethodCall below.
        activity.methodChannel.dartHandler = this;
        // Subscribes this object as the event sink, so events from the plugin reach success below.
        activity.eventChannel.handler.onListen(this);
        // Port 0 lets the system pick a free port, which stream writes into the URL; the
        // five-second timeout makes accept throw instead of hanging when no connection comes.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
    }

    @After
    public void close() throws Exception {
        // Sends dispose and waits for its answer before the server socket is closed.
        call("dispose", null);
        server.close();
    }

    public void onMethodCall(MethodCall call, MethodResult result) {
        uiCalls.add(call);
    }

    public void success(Object event) {
        events.add(event);
    }

    /**
     * Grants both permissions up front, so start and previewStart find them held and show no
     * dialog.
     */
    void grant() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, MICROPHONE);
    }

    /** Taps Allow or Deny on the permission dialog that is showing. */
    void reply(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array is all zeros, Android's value for a granted permission; a denial fills
        // it with -1, PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        // Allowing also grants at the application level, so later permission checks pass too.
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        else java.util.Arrays.fill(results, -1);
        // As the system does before it hands the answer over, so that another request can follow.
        org.robolectric.util.ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // Runs on the test thread; a denied start has its error answer set before this returns,
        // which StreamingTest relies on.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * The handler runs on the test thread, and the answer may come back not yet done for calls
     * that finish later on other threads or the main looper.
     */
    Answer send(String method, Object arguments) {
        Answer answer = new Answer();
        activity.methodChannel.handler.onMethodCall(new MethodCall(method, arguments), answer);
        return answer;
    }

    Answer call(String method, Object arguments) throws InterruptedException {
        return await(send(method, arguments));
    }

    static Answer await(Answer answer) throws InterruptedException {
        // Up to 1000 rounds of running the main looper's pending tasks and then sleeping 10 ms,
        // about ten seconds in all; answers posted to the main thread are only delivered by this
        // idling. The answer is returned whether or not it is done.
        for (int i = 0; i < 1000 && !answer.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer;
    }

    /** Holds the plugin's executor until the latch is counted down. */
    static final class Hold implements Runnable {
        final CountDownLatch latch;

        Hold(CountDownLatch latch) {
            this.latch = latch;
        }

        public void run() {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared, so the executor
                // thread can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits until the work queued so far has run, then runs what it posted to the main thread. */
    void drain() throws Exception {
        // A latch of zero lets Hold return at once; get blocks until the executor has run it, and
        // idle then runs what earlier tasks posted to the main thread.
        plugin.executor.submit(new Hold(new CountDownLatch(0))).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An 8 x 4 PNG of one colour, as the Dart side sends an overlay picture. */
    static byte[] png(int color) {
        Bitmap picture = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Keys and values alternate: an odd count throws ArrayIndexOutOfBoundsException, a
        // non-String key ClassCastException, a repeated key keeps its last value, and null values
        // are kept, which tests use to send a missing argument.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    Map<String, Object> stream(Object... pairs) {
        // Defaults for a valid start: the loopback server's URL, camera on, 1280 x 720 at 2500000
        // bits per second and 30 fps, no HEVC. Given pairs replace defaults by key, so
        // stream("width", 1279) changes only the width.
        Map<String, Object> map = map("url", "rtmp://127.0.0.1:" + server.getLocalPort() + "/live/test",
                "camera", true, "width", 1280, "height", 720, "bitrate", 2500000, "fps", 30, "hevc", false);
        map.putAll(map(pairs));
        return map;
    }
}
