/*
 * Covers playVideo and stopVideo with a clip registered as 1000 ms long, played into a running
 * stream or preview. The pending playVideo answer is completed when the clip ends, when stopVideo
 * is called or when a second video takes over. The tests advance the main looper's clock with
 * idleFor to reach the clip's end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Config(qualifiers = "land")
public class VideoTest extends ChannelTest {
    /**
     * JUnit runs ChannelTest's launch first, so the activity exists when permissions are granted
     * here.
     */
    @Before
    public void registerTheVideo() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(1000, 0));
        grant();
    }

    /**
     * drain lets the executor and main looper set the player up, so tests can read
     * plugin.videoPlayer right after.
     */
    Answer play(boolean loop) throws Exception {
        Answer answer = send("playVideo", map("path", VIDEO, "loop", loop));
        drain();
        return answer;
    }

    @Test
    public void playVideoAnswersWhenTheFileEnds() throws Exception {
        call("start", stream());
        call("overlay", png(Color.RED));
        Answer video = play(false);
        // While the video plays, the first filter is a BitmapRenderItem and the audio source is in
        // playback mode.
        assertTrue(plugin.cameraSession.glInterface.filters().get(0) instanceof BitmapRenderItem);
        assertTrue(plugin.audioSource.playback);
        // The clip is 1000 ms long: at 999 ms the answer is still pending, and the last
        // millisecond completes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(video.done);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("success: null", await(video).toString());
        assertNull(plugin.videoPlayer);
    }

    @Test
    public void stopVideoEndsALoopingVideo() throws Exception {
        call("previewStart", null);
        Answer video = play(true);
        // 3500 ms is three and a half passes of the clip; a looping video does not complete by
        // itself, so the answer stays pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        drain();
        assertFalse(video.done);
        assertEquals("success: null", call("stopVideo", null).toString());
        assertEquals("success: null", await(video).toString());
        assertFalse(plugin.audioSource.playback);
    }

    @Test
    public void playVideoRefusesWhatItCannotPlay() throws Exception {
        // With neither a preview nor a stream running the video is refused; with a preview, a path
        // with no registered media info fails too.
        assertEquals("error: Could not play the video file.", call("playVideo", map("path", VIDEO, "loop", false)).toString());
        call("previewStart", null);
        assertEquals("error: Could not play the video file.",
                call("playVideo", map("path", "/sdcard/missing.mp4", "loop", false)).toString());
    }

    @Test
    public void aSecondVideoEndsTheFirstWhoseLateEndIsIgnored() throws Exception {
        call("previewStart", null);
        Answer first = play(false);
        VideoPlayer firstPlayer = plugin.videoPlayer;
        // The second play ends the first, whose answer succeeds.
        Answer second = play(false);
        VideoPlayer secondPlayer = plugin.videoPlayer;
        assertEquals("success: null", await(first).toString());
        // A completion from the replaced first player leaves the second answer pending and the
        // second player in place.
        firstPlayer.onCompletion(null);
        drain();
        assertFalse(second.done);
        assertSame(secondPlayer, plugin.videoPlayer);
    }
}
