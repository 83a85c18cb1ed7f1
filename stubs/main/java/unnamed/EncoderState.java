// Stand-in for the streaming library's record controller; state 1 is recording.
package unnamed;

public class EncoderState {
    public VideoCodec codec = VideoCodec.H264;
    public volatile int state;
    public long startTime;
}
