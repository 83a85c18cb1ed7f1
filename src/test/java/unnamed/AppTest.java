/*
 * Drives the plugin through ChannelTest's send, reply and await helpers and checks the text of
 * each call's Answer. Codecs come from Robolectric's ShadowMediaCodecList and permission requests
 * from the shadow activity. The main looper is idled by hand, so posted events arrive only when a
 * step asks for them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

public class AppTest extends ChannelTest {
    @Test
    public void initializeAndUnknownMethodsAnswerAtOnce() {
        // An Answer's text reads "success: " with the value, or "error: " with the message or
        // notImplemented.
        assertEquals("success: null", send("initialize", null).toString());
        assertEquals("error: notImplemented", send("record", null).toString());
    }

    @Test
    public void supportsHevcIsFalseWithoutAnHevcEncoder() {
        // No HEVC encoder is registered here, so the answer is false even for a common size.
        assertEquals(false, send("supportsHevc", map("width", 1920, "height", 1080, "fps", 30, "bitrate", 4000000)).value);
    }

    @Test
    public void supportsHevcAsksTheEncoderForTheQuality() {
        // The registered encoder's format is 1920x1080, so at the same rate and bitrate 3840x2160
        // is refused and 1920x1080 accepted.
        MediaCodecInfo.CodecProfileLevel main = new MediaCodecInfo.CodecProfileLevel();
        main.profile = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
        main.level = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("hevc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/hevc", 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{main})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        assertEquals(false, send("supportsHevc", map("width", 3840, "height", 2160, "fps", 30, "bitrate", 4000000)).value);
        assertEquals(true, send("supportsHevc", map("width", 1920, "height", 1080, "fps", 30, "bitrate", 4000000)).value);
    }

    @Test
    public void eventsReachTheListenerUntilItCancels() {
        plugin.notifyFailure("failed");
        // Idling delivers the first event while a listener is still attached.
        shadowOf(Looper.getMainLooper()).idle();
        // After onCancel the second failure finds no sink, so only the first event is recorded.
        activity.eventChannel.handler.onCancel();
        plugin.notifyFailure("failed again");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("failed"), events);
    }

    @Test
    public void previewStartWaitsForTheCameraPermission() throws Exception {
        Answer denied = send("previewStart", null);
        // A denial answers inside accept, so the error is already set without idling.
        reply(false);
        assertEquals("error: The camera permission was denied.", denied.toString());
        Answer granted = send("previewStart", null);
        // A preview asks only for the camera, not the microphone.
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        reply(true);
        // A grant only queues the preview work, so the success arrives after await.
        assertEquals("success: null", await(granted).toString());
    }
}
