/*
 * Packs the texture id as a long and the size as ints into a map and invokes preview on the
 * poster's method channel. Being a Runnable, it can be posted to the poster's main-thread handler.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Tells Dart "preview" with the texture's id and size. */
public final class StartStreamTask implements Runnable {
    private final long textureId;
    private final int width;
    private final int height;
    private final UiPoster poster;

    public StartStreamTask(long textureId, int width, int height, UiPoster poster) {
        this.textureId = textureId;
        this.width = width;
        this.height = height;
        this.poster = poster;
    }

    @Override
    public void run() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("textureId", textureId);
        arguments.put("width", width);
        arguments.put("height", height);
        poster.channel.invokeMethod("preview", arguments);
    }
}
