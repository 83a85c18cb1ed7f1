// Stand-in for the streaming library's GL engine: no GL work. It keeps the filter chain that its
// queued commands leave, the way its render thread would apply them before a frame.
package unnamed;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GlInterface {
    public final RenderManager renderManager = new RenderManager();
    public final BlockingQueue<RenderCommand> commandQueue = new LinkedBlockingQueue<>();
    public final AtomicBoolean running = new AtomicBoolean();
    public final FrameTimer frameTimer = new FrameTimer();
    public ThreadPoolExecutor executor;
    public int previewWidth;
    public int previewHeight;
    public int encoderWidth;
    public int encoderHeight;
    public boolean previewAdapted;
    public volatile Surface surface;
    private final List<RenderItem> filters = new ArrayList<>();

    public static final class RenderManager {
        public final MainRender mainRender = new MainRender();
    }

    public void start() {
        MainRender render = renderManager.mainRender;
        if (render.surfaceTexture == null) render.surfaceTexture = new SurfaceTexture(0);
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        running.set(true);
    }

    public void addFilter(RenderItem item) {
        commandQueue.add(new RenderCommand(1, item));
    }

    public void applyEncoderSize() {
        SurfaceTexture texture = renderManager.mainRender.surfaceTexture;
        if (texture != null) texture.setDefaultBufferSize(encoderWidth, encoderHeight);
    }

    /** Applies the queued commands (5 clears the chain, 1 appends) and returns the chain. */
    public synchronized List<RenderItem> filters() {
        RenderCommand command;
        while ((command = commandQueue.poll()) != null) {
            if (command.type == 5) filters.clear();
            else filters.add(command.item);
        }
        return new ArrayList<>(filters);
    }
}
