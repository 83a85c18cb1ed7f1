// Stand-in for Flutter's EventChannel.StreamHandler, with the plugin's signatures.
package unnamed;

public interface StreamHandler {
    void onListen(EventSink sink);

    void onCancel();
}
