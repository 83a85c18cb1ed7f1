// Stand-in for the streaming library's stream settings.
package unnamed;

public class StreamConfig {
    public boolean enabled;
    public Object encoder;
}
