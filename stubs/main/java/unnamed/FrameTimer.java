// Stand-in for the streaming library's frame timer.
package unnamed;

public class FrameTimer {
    public volatile boolean enabled;
    public volatile long lastFrameTime;
}
