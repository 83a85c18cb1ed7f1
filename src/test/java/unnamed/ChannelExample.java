/*
 * Plays one whole session against MainActivity's method channel as the Dart side would, printing
 * each answer, event and UI call instead of asserting anything. The inherited send and await
 * helpers hand calls to the activity and pump the main looper. The two overrides replace the base
 * class's recording, so uiCalls and events stay empty in this run. Permission dialogs are answered
 * with reply, and the loopback server socket takes the connection that start makes to its URL.
 */
package unnamed;

import android.graphics.Color;

import java.net.Socket;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: `mvn -q test -Dtest=ChannelExample` launches MainActivity and plays the Dart side of
 * one session, printing every answer, event and UI call.
 */
public class ChannelExample extends ChannelTest {
    /**
     * Prints instead of adding to uiCalls, so that list stays empty here.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        System.out.println("  UI call: " + call.method + " " + call.arguments);
    }

    @Override
    public void success(Object event) {
        System.out.println("  event: " + event);
    }

    /**
     * await returns once the answer is done or after its 1000 polling rounds, and the answer's
     * toString is what gets printed.
     */
    private void print(String method, Answer answer) throws InterruptedException {
        System.out.println(method + " -> " + await(answer));
    }

    private void run(String method, Object arguments) throws InterruptedException {
        print(method, send(method, arguments));
    }

    @Test
    public void playSession() throws Exception {
        // Registers the clip with Robolectric's media player shadow as 2000 ms long with no
        // preparation delay, so playVideo can open this path later in the session.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(2000, 0));
        run("initialize", null);
        run("supportsHevc", map("width", 1920, "height", 1080, "fps", 30, "bitrate", 4000000));
        // No grant was made, so previewStart asks for the camera permission and its answer stays
        // pending until reply taps Allow.
        Answer preview = send("previewStart", map("frontCamera", true));
        System.out.println("  (the user taps Allow for the camera)");
        reply(true);
        print("previewStart", preview);
        run("orientation", map("portrait", false));
        // stream fills in the loopback server's URL and the default 1280 x 720 quality, adding the
        // text and clock overlays; start waits on a dialog again, this time for the microphone.
        Answer start = send("start", stream("text", "Live from the field", "clock", true));
        System.out.println("  (the user taps Allow for the microphone)");
        reply(true);
        print("start", start);
        // CameraStreamer's stream thread connects to the URL's host and port; accept waits at most
        // the five seconds set in launch.
        Socket client = server.accept();
        System.out.println("  stream server: connection from " + client.getRemoteSocketAddress());
        run("overlay", png(Color.BLUE));
        run("slideshow", map("enabled", true));
        // Lists the GL filter chain by class name, showing what overlay and slideshow have put
        // into it.
        System.out.println("  filters: " + plugin.cameraSession.glInterface.filters().stream()
                .map(Object::getClass).map(Class::getSimpleName).toList());
        run("zoom", map("factor", 2.0));
        run("switchCamera", map("frontCamera", false));
        run("click", map("on", true));
        run("deadmanWarning", null);
        run("identification", new byte[44100]);
        // playVideo answers only when the clip ends or is stopped, so it is sent without waiting;
        // drain lets the plugin's executor and the main looper set the player up before stopVideo
        // arrives.
        Answer video = send("playVideo", map("path", VIDEO, "loop", false));
        drain();
        run("stopVideo", null);
        // stopVideo has completed the pending playVideo answer by now.
        print("playVideo", video);
        run("finish", null);
        // finish ended the stream, which closes CameraStreamer's socket; readAllBytes returns at
        // that end of stream, and the timeout makes it throw if nothing arrives for five seconds.
        client.setSoTimeout(5000);
        System.out.println("  stream server: " + client.getInputStream().readAllBytes().length + " bytes of audio, then closed");
        run("previewStop", null);
        run("release", null);
        run("dispose", null);
        run("unknownMethod", null);
    }
}
