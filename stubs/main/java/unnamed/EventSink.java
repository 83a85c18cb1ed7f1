// Stand-in for Flutter's EventChannel.EventSink: carries one event to the Dart listener.
package unnamed;

public interface EventSink {
    void success(Object event);
}
