// Stand-in for the streaming library's video settings of one kind.
package unnamed;

public class VideoConfig {
    public final byte kind;

    public VideoConfig(byte kind) {
        this.kind = kind;
    }
}
