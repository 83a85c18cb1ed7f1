// Stand-in for Flutter's MethodChannel. The native side sets its handler; the Dart side (the
// example, a test) sets dartHandler to receive invokeMethod calls and calls handler.onMethodCall.
package unnamed;

public final class MethodChannel {
    public final String name;
    public MethodCallHandler handler;
    public MethodCallHandler dartHandler;

    public MethodChannel(String name) {
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    public void invokeMethod(String method, Object arguments) {
        MethodCallHandler dart = dartHandler;
        if (dart != null) dart.onMethodCall(new MethodCall(method, arguments), null);
    }
}
