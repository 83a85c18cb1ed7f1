// Stand-in for the streaming library's encoder holder.
package unnamed;

public class EncoderHolder {
    public volatile boolean running;
    public final VideoEncoder settings = new VideoEncoder();
}
