package unnamed;

/** A failure whose message goes back to Dart as it is, under its error code. */
public class MediaException extends Exception {
    public final String code;

    public MediaException(String code, String message) {
        super(message);
        this.code = code;
    }
}
