// Stand-in for the streaming library's video encoder: it checks the asked quality, encodes nothing.
package unnamed;

public class VideoEncoder {
    public VideoCodec codec = VideoCodec.H264;
    public String mime = "video/avc";

    public boolean prepareVideoEncoder(int width, int height, int fps, int bitrate, int rotation, int iFrameInterval,
            int format, int profile, int level) {
        return width > 0 && height > 0 && fps > 0 && bitrate > 0 && width % 2 == 0 && height % 2 == 0;
    }
}
