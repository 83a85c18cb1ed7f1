/*
 * The constructor sets the item's scale and position and at once schedules run on the task's own
 * single-thread executor, either once or at a fixed rate. run asks text() for the line, which a
 * subclass may override, draws it in white on a translucent black strip and swaps the picture into
 * the ImageRenderItem that createFilter returns.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Draws its text once, on its own executor, into a small picture in the frame's lower left corner. */
public class OverlayTask implements Runnable {
    /**
     * One thread per task, so a slow draw here does not delay another overlay's drawing.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * The handle of the scheduled draw, kept so it can be cancelled.
     */
    public volatile Future future;
    private final ImageRenderItem item = new ImageRenderItem();
    private final String text;

    public OverlayTask(String text) {
        this(text, 2f, 0L);
    }

    /** A period above zero redraws the text every period milliseconds. */
    OverlayTask(String text, float positionX, long period) {
        this.text = text;
        item.setScale(15f, 6f);
        item.setPosition(positionX, 92f);
        // run may start before the constructor returns, so text() must not rely on state that a
        // subclass sets later.
        future = period > 0 ? executor.scheduleAtFixedRate(this, 0L, period, TimeUnit.MILLISECONDS) : executor.submit(this);
    }

    String text() {
        return text;
    }

    @Override
    public void run() {
        String line = text();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(32f);
        // The width fits the measured text plus 8 pixels on each side, e.g. 100 px of text gives a
        // 116 x 48 bitmap; a baseline at 36 leaves room below the letters.
        Bitmap bitmap = Bitmap.createBitmap((int) paint.measureText(line) + 16, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0x99000000);
        canvas.drawText(line, 8f, 36f, paint);
        item.setImage(bitmap);
    }

    public RenderItem createFilter() {
        return item;
    }
}
