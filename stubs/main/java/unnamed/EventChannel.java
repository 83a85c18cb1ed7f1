// Stand-in for Flutter's EventChannel: the Dart side listens and cancels through handler.
package unnamed;

public final class EventChannel {
    public final String name;
    public StreamHandler handler;

    public EventChannel(String name) {
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        this.handler = handler;
    }
}
