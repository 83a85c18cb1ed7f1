/*
 * Builds the two channels in onCreate and hands both to one CameraStreamPlugin, which answers
 * method calls and event subscriptions and gets a main-thread Handler through UiPoster. Permission
 * checks go through runWithPermissions, which keeps at most one pending callback;
 * onRequestPermissionsResult takes that callback and clears it before answering.
 */
package net.wwats.ww7ats;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import unnamed.CameraStreamPlugin;
import unnamed.EventChannel;
import unnamed.MethodChannel;
import unnamed.UiPoster;

/** The app's start: joins the media plugin to the Dart side's method and event channels. */
public class MainActivity extends Activity {
    public MethodChannel methodChannel;
    public EventChannel eventChannel;
    public CameraStreamPlugin plugin;
    /**
     * Holds the callback of the request in flight; a second request before the reply replaces it,
     * so only the newest caller is answered.
     */
    private Consumer<Boolean> permissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        methodChannel = new MethodChannel("camera_stream");
        eventChannel = new EventChannel("camera_stream/events");
        UiPoster poster = new UiPoster(new Handler(Looper.getMainLooper()), methodChannel);
        plugin = new CameraStreamPlugin(this, new FlutterRenderer(), poster);
        methodChannel.setMethodCallHandler(plugin);
        eventChannel.setStreamHandler(plugin);
    }

    /** Answers true at once when all are granted; otherwise asks the user and answers from the reply. */
    public void runWithPermissions(String[] permissions, Consumer<Boolean> callback) {
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionCallback = callback;
                // Asks for every listed permission, including ones already granted, so the reply
                // covers the whole set.
                requestPermissions(permissions, 1);
                return;
            }
        }
        callback.accept(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Consumer<Boolean> callback = permissionCallback;
        // Cleared before answering, so a repeated or unexpected reply finds null and is ignored.
        permissionCallback = null;
        if (callback == null) return;
        // An empty result array counts as denied; otherwise every entry must be granted, e.g.
        // {GRANTED, DENIED} gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        callback.accept(granted);
    }
}
