package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The local time, HH:mm:ss, redrawn every second in the frame's lower right corner. */
public final class ClockOverlay extends OverlayTask {
    public ClockOverlay() {
        super(null, 83f, 1000L);
    }

    @Override
    String text() {
        return new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
    }
}
