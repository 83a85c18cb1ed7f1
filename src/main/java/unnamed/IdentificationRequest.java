package unnamed;

/** Samples to play into the stream's audio, and what runs once they have all been played. */
public final class IdentificationRequest {
    public short[] samples;
    public Runnable callback;
}
