package unnamed;

/** Thrown for a codec that has no MIME type. */
public class UnsupportedCodecException extends RuntimeException {
}
