// Stand-in for the streaming library's encoder settings; input is the stream's audio input.
package unnamed;

public class EncoderConfig {
    public final StreamConfig config;
    public Object input;

    public EncoderConfig(StreamConfig config) {
        this.config = config;
    }
}
