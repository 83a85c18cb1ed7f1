/*
 * When run with kind 20, it sends previewReleased without arguments on the poster's method
 * channel; any other kind does nothing.
 */
package unnamed;

/** Kind 20 tells Dart "previewReleased". */
public final class ReleaseTask implements Runnable {
    private final UiPoster poster;
    private final byte kind;

    public ReleaseTask(UiPoster poster, byte kind) {
        this.poster = poster;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 20) poster.channel.invokeMethod("previewReleased", null);
    }
}
