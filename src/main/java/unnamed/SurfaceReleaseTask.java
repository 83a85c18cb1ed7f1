/*
 * Releasing the entry frees the Flutter texture behind textureId; any kind other than 1 does
 * nothing.
 */
package unnamed;

/** Kind 1 releases the session's texture entry. */
public final class SurfaceReleaseTask implements Runnable {
    private final SurfaceSession session;
    private final byte kind;

    public SurfaceReleaseTask(SurfaceSession session, byte kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) session.textureEntry.release();
    }
}
