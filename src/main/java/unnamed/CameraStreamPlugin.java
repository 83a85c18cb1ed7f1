/*
 * Connects a Flutter method channel to a native camera streaming pipeline. onMethodCall checks
 * each call's arguments and then either answers at once or, through postTask, queues work on a
 * single-threaded scheduled executor, so session setup, encoder preparation, overlay rebuilds and
 * teardown run one at a time in call order. Results and failure notices return to the main thread
 * through mainHandler or uiPoster. Shared fields hold the current session, its prepared size and
 * the overlay state, and the counters streamToken, previewCounter and playbackGeneration let
 * queued work notice a newer request. prepareVideo must succeed before startPreview can run,
 * because startPreview needs previewSize.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import net.wwats.ww7ats.MainActivity;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Serves as both the method-call handler and the event-stream handler; onListen and onCancel only
 * store or clear the sink that events are sent through.
 */
public final class CameraStreamPlugin implements MethodCallHandler, StreamHandler {
    /**
     * Together with videoPlayer, decides in updateOverlay whether the overlay bitmap is drawn as a
     * small inset or as a full-frame image.
     */
    public boolean overlayEnabled;
    public Bitmap overlayBitmap;
    public RenderItem currentItem;
    /**
     * Volatile and non-null only while a video plays with an inset overlay, so other threads can
     * reach the item receiving frame copies; updateOverlay, updateBitmap's caller paths and
     * stopPlayback reset it.
     */
    public volatile BitmapRenderItem bitmapItem;
    public VideoPlayer videoPlayer;
    /**
     * Result of a pending playback request; stopPlayback takes it, clears the field and answers it
     * once on the main thread.
     */
    public MethodResult pendingResult;
    /**
     * Incremented on every stopPlayback, so a copy taken before a stop no longer matches the field
     * afterwards.
     */
    public volatile int playbackGeneration;
    public OverlayTask overlayTask;
    public ClockOverlay clockTask;
    public volatile int frameCounter;
    public volatile int pendingCount;
    /**
     * When set, stopStreaming discards previewSize, so the next prepareVideo reconfigures the
     * encoder even with identical settings.
     */
    public volatile boolean hasPendingSize;
    /**
     * Last applied orientation; aspectRatio inverts the ratio while it is true and updateOverlay
     * adds a frame quad in portrait.
     */
    public boolean portrait;
    public EventSink eventSink;
    public volatile boolean ready;
    /**
     * Incremented by each "start" call and by every invalidateSession; isActive compares it with
     * activeToken, so any invalidation makes an older stream inactive.
     */
    public volatile int streamToken;
    /**
     * Created just before stopStream in stopStreaming, which waits up to three seconds for it to
     * reach zero; always cleared in the finally block.
     */
    public volatile CountDownLatch disconnectLatch;
    public CameraStreamer cameraSession;
    public Camera2Source camera2Source;
    public SurfaceSession surfaceSession;
    /**
     * Cleared by releaseSession; stopStreaming leaves the preview running only while this is true.
     */
    public boolean streamOpen;
    /**
     * Incremented by previewStart, previewStop and dispose; previewStart hands its new value to
     * the permission callback, and any later increment makes that captured value differ.
     */
    public volatile int previewCounter;
    /**
     * Five values [width, height, bitrate, framerate, hevcFlag] stored only after prepareVideo
     * succeeds; entries 0 and 1 are the preview width and height, and null means nothing is
     * prepared.
     */
    public List previewSize;
    public final MainActivity activity;
    public final FlutterRenderer renderer;
    public final UiPoster uiPoster;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One thread only, so actions queued through postTask and the ControlTask submissions run
     * strictly in submission order.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public final AudioSource audioSource = new AudioSource();

    /**
     * -1 means no stream is active; stopStreaming always restores -1, so isActive turns false
     * after a stop.
     */
    public volatile int activeToken = -1;
    public boolean frontCamera = true;
    /**
     * True by default and restored by stopStreaming; it selects the plain-copy path in
     * prepareBitmap and gates both the inset overlay and the portrait frame quad.
     */
    public boolean copyBitmapOnly = true;

    /**
     * Only stores the references; no camera, GL or audio work starts here.
     */
    public CameraStreamPlugin(MainActivity mainActivity, FlutterRenderer renderer, UiPoster uiPoster) {
        activity = mainActivity;
        this.renderer = renderer;
        this.uiPoster = uiPoster;
    }

    /**
     * Bit 1 of flag ignores isPortrait and reads the orientation from the configuration; bit 2
     * turns off the forced rebuild. With flag 0 the given value is used and the overlay is always
     * rebuilt; with flag 3 it is rebuilt only if the orientation changed.
     */
    public static void updateOrientation(CameraStreamPlugin plugin, Boolean isPortrait, int flag) {
        Boolean requested;
        if ((flag & 1) != 0) {
            requested = null;
        } else {
            requested = isPortrait;
        }
        boolean resolvedPortrait = true;
        int force = (flag & 2) != 0 ? 0 : 1;

        Context context = plugin.activity;
        CameraStreamer session = plugin.cameraSession;
        if (session != null) {
            int degrees = MediaUtils.displayRotation(context);
            GlInterface engine = session.glInterface;
            // Maps the display rotation to the GL rotation: 0 becomes 270 and any other value
            // drops by 90, so 90 gives 0 and 270 gives 180.
            degrees = degrees == 0 ? 270 : degrees - 90;

            MainRender glRenderer = engine.renderManager.mainRender;

            // The rotation is about the negative z axis, so positive degrees turn the image
            // clockwise on screen.
            Matrix.setIdentityM(glRenderer.rotationMatrix, 0);
            Matrix.rotateM(glRenderer.rotationMatrix, 0, degrees, 0f, 0f, -1f);

            float[] matrix = glRenderer.mvpMatrix;
            // Rebuilds the MVP as rotation times scale, so vertices are scaled first and then
            // rotated.
            Matrix.setIdentityM(matrix, 0);
            Matrix.multiplyMM(matrix, 0, glRenderer.scaleMatrix, 0, matrix, 0);
            Matrix.multiplyMM(matrix, 0, glRenderer.rotationMatrix, 0, matrix, 0);

            // A null request falls back to the current resource configuration, and anything other
            // than portrait there counts as landscape.
            if (requested != null) {
                resolvedPortrait = requested;
            } else if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                resolvedPortrait = false;
            }

            // Skips the costly filter rebuild when orientation is unchanged, unless forcing was
            // left on.
            if (force != 0 || resolvedPortrait != plugin.portrait) {
                plugin.portrait = resolvedPortrait;
                plugin.updateOverlay();
            }
        }
    }

    /**
     * Rebuilds the GL filter chain from the current overlay state. It returns without effect when
     * no session or GL interface exists, and it schedules a delayed ControlTask only when an
     * overlay bitmap is present.
     */
    public final void updateOverlay() {
        CameraStreamer session = cameraSession;
        if (session == null || session.glInterface == null) return;

        GlInterface engine = session.glInterface;
        BlockingQueue queue = engine.commandQueue;

        // Handles of -1 mark a program not yet built; the buffer holds 4 vertices of 5 floats (x,
        // y, z, u, v), 20 floats or 80 bytes, and the command is queued before any filter is added
        // below.
        QuadMesh mesh = new QuadMesh();
        mesh.programId = -1;
        mesh.positionHandle = -1;
        mesh.texCoordHandle = -1;
        mesh.mvpMatrixHandle = -1;
        mesh.texMatrixHandle = -1;
        mesh.samplerHandle = -1;
        ((Buffer) (mesh.vertexBuffer = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer())
                .put(new float[]{-1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, -1.0F, 0.0F, 1.0F, 0.0F, -1.0F, 1.0F,
                0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F})).position(0);
        Matrix.setIdentityM(mesh.mvpMatrix, 0);
        Matrix.setIdentityM(mesh.texMatrix, 0);
        queue.add(new RenderCommand(5, mesh));
        // Cleared early so updateBitmap does nothing until the new item is assigned further down.
        currentItem = null;

        Bitmap bitmap = overlayBitmap;
        // An inset is used only when a bitmap exists, the overlay is enabled or a video is
        // playing, and copyBitmapOnly is set.
        boolean hasActiveBitmap = bitmap != null && (overlayEnabled || videoPlayer != null) && copyBitmapOnly;

        // In portrait without an inset, a ScreenQuad is added first; its placeholder ratio is
        // immediately replaced by the preview's real ratio.
        if (portrait && copyBitmapOnly && !hasActiveBitmap) {
            ScreenQuad frame = new ScreenQuad();
            frame.aspectRatio = 1.7777778F;
            ((Buffer) (frame.vertexBuffer = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer()
                    .put(new float[]{-1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, -1.0F, 0.0F, 1.0F, 0.0F, -1.0F, 1.0F,
                    0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F}))).position(0);
            frame.aspectRatio = aspectRatio();
            engine.addFilter(frame);
        }

        if (bitmap != null) {
            RenderItem item;

            if (hasActiveBitmap) {
                BitmapRenderItem bitmapRender = new BitmapRenderItem();
                item = bitmapRender;
                // During playback the bitmap is copied, so later frame updates can't change a
                // bitmap the renderer already holds, and the item is exposed through bitmapItem.
                if (videoPlayer != null) {
                    bitmapRender.setFrame(bitmap.copy(Bitmap.Config.ARGB_8888, false));
                    this.bitmapItem = bitmapRender;
                } else {
                    bitmapRender.bitmap = bitmap;
                    this.bitmapItem = null;
                }
                bitmapRender.aspectRatio = aspectRatio();
                // Inset placement: x 0.79375 plus width 0.1875 ends at 0.98125, and y 0.0333 plus
                // height 0.25 ends near 0.2833, which puts a quarter-height box against one edge.
                bitmapRender.positionX = 0.79375F;
                bitmapRender.positionY = 0.033333335F;
                bitmapRender.sizeX = 0.1875F;
                bitmapRender.sizeY = 0.25F;
            } else {
                this.bitmapItem = null;
                ImageRenderItem imageRender = new ImageRenderItem();
                item = imageRender;
                // Full-size image at the origin; prepareBitmap decides whether a copy or a
                // composited bitmap is drawn.
                imageRender.setScale(100.0F, 100.0F);
                imageRender.setPosition(0.0F, 0.0F);
                imageRender.setImage(prepareBitmap(bitmap));
            }

            currentItem = item;
            engine.addFilter(item);

            // Overlay and clock filters are added after the bitmap item, so they come later in the
            // chain.
            OverlayTask overlay = overlayTask;
            if (overlay != null) {
                engine.addFilter(overlay.createFilter());
            }

            ClockOverlay clock = clockTask;
            if (clock != null) {
                engine.addFilter(clock.createFilter());
            }

            // Runs 250 ms later on the single executor, behind any work already queued.
            executor.schedule(new ControlTask(this, (byte) 1), 250L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Needs both a surfaceSession and a previewSize, so prepareVideo must have succeeded first. It
     * sizes the Flutter texture, starts the GL engine and video source, attaches the surface on
     * the engine's executor, records the preview size and then tells Flutter the texture id and
     * size on the UI handler.
     */
    public final void startPreview(CameraStreamer streamer) {
        SurfaceSession session = this.surfaceSession;
        List sizeList = this.previewSize;
        if (session == null || sizeList == null) return;

        SurfaceTexture texture = session.textureEntry.surfaceTexture();
        texture.setDefaultBufferSize(((Number) sizeList.get(0)).intValue(), ((Number) sizeList.get(1)).intValue());
        int width = ((Number) sizeList.get(0)).intValue();
        int height = ((Number) sizeList.get(1)).intValue();

        Surface surface = new Surface(texture);
        GlInterface engine = streamer.glInterface;

        // These checks return before previewing is set, so a failed attempt can be retried.
        if (!surface.isValid()) {
            AppLog.error("Make sure the Surface is valid");
            return;
        }

        if (streamer.previewing) {
            AppLog.warn("Preview already started, stopPreview before startPreview again");
            return;
        }

        streamer.previewing = true;

        // The engine must run before the source starts, because the source renders into the main
        // renderer's SurfaceTexture.
        if (!engine.running.get()) {
            engine.start();
        }

        if (!streamer.videoSource.isRunning()) {
            streamer.videoSource.start(engine.renderManager.mainRender.surfaceTexture);
        }

        ThreadPoolExecutor exec = engine.executor;
        if (exec != null) {
            // Attaching the surface runs on the engine's own executor; without one, the surface is
            // never attached.
            ThreadUtils.executeSafely(exec, new EngineSurfaceTask(engine, surface, (byte) 0));
        }

        engine.previewWidth = width;
        engine.previewHeight = height;

        uiPoster.handler.post(new StartStreamTask(session.textureId, width, height, uiPoster));
    }

    /**
     * Width is divided as float by height: 1280x720 gives 1.7778, and in portrait 1/1.7778 =
     * 0.5625. Without a prepared size the fixed default is returned.
     */
    public final float aspectRatio() {
        List sizeList = this.previewSize;
        if (sizeList == null) {
            return 1.7777778F;
        }
        float ratio = ((Number) sizeList.get(0)).intValue() / ((Number) sizeList.get(1)).floatValue();
        if (portrait) {
            return 1.0F / ratio;
        }
        return ratio;
    }

    /**
     * Most cases hand work to postTask, so it runs in order on the executor and the queued action
     * answers; "initialize", "stop" and argument errors are answered directly.
     */
    @Override
    public final void onMethodCall(MethodCall methodCall, MethodResult methodResult) {
        String method = methodCall.method;
        switch (method) {
            case "playVideo": {
                String path = (String) methodCall.argument("path");
                Boolean loop = (Boolean) methodCall.argument("loop");
                // Needs a non-blank path and an explicit loop flag; PlayVideoTask gets the result
                // and answers it itself.
                if (path != null && !StringUtils.isBlank(path) && loop != null) {
                    executor.execute(new PlayVideoTask(this, path, loop, methodResult, (byte) 3));
                    return;
                }
                methodResult.error("media_failure", "Invalid native media arguments.", null);
                return;
            }
            // Missing arguments count as 0. Each HEVC encoder with video capabilities is checked
            // at its first profile entry equal to 1; it qualifies only if the color format, size
            // and rate (for example 1920x1080 at 30 fps) and bitrate are all accepted.
            case "supportsHevc": {
                Integer widthArg = (Integer) methodCall.argument("width");
                int width = widthArg != null ? widthArg.intValue() : 0;
                Integer heightArg = (Integer) methodCall.argument("height");
                int height = heightArg != null ? heightArg.intValue() : 0;
                Integer fpsArg = (Integer) methodCall.argument("fps");
                int fps = fpsArg != null ? fpsArg.intValue() : 0;
                Integer bitrateArg = (Integer) methodCall.argument("bitrate");
                int bitrate = bitrateArg != null ? bitrateArg.intValue() : 0;
                boolean supported = false;
                MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
                for (MediaCodecInfo info : codecInfos) {
                    if (info.isEncoder()) {
                        String[] supportedTypes = info.getSupportedTypes();
                        if (ArrayUtils.contains(supportedTypes, "video/hevc")) {
                            MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType("video/hevc");
                            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                            if (videoCapabilities != null) {
                                MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
                                for (MediaCodecInfo.CodecProfileLevel level : profileLevels) {
                                    if (level.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain) {
                                        int[] colorFormats = capabilities.colorFormats;
                                        if (ArrayUtils.indexOf(colorFormats, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) >= 0
                                                && videoCapabilities.areSizeAndRateSupported(width, height, fps)
                                                && videoCapabilities.getBitrateRange().contains(Integer.valueOf(bitrate))) {
                                            supported = true;
                                            methodResult.success(supported);
                                            return;
                                        }
                                        // Leaves only the profile loop, so the search continues
                                        // with the next codec.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                methodResult.success(supported);
                return;
            }
            case "orientation": {
                // A null value is passed on as is and updateOrientation's path may then read the
                // configuration.
                Boolean isPortrait = (Boolean) methodCall.argument("portrait");
                postTask(methodResult, new ValueAction(this, isPortrait, (byte) 0));
                return;
            }
            case "previewStart": {
                Boolean front = (Boolean) methodCall.argument("frontCamera");
                // A missing flag defaults to the front camera.
                boolean useFront = front != null ? front.booleanValue() : true;
                this.previewCounter++;
                int counter = this.previewCounter;
                this.activity.runWithPermissions(new String[]{"android.permission.CAMERA"},
                        new PreviewPermissionCallback(counter, this, methodResult, useFront));
                return;
            }
            case "previewStop":
                this.previewCounter++;
                postTask(methodResult, new SessionAction(this, (byte) 0));
                return;
            // invalidateSession runs on the calling thread first, so the token and ready flag
            // change before the queued SessionAction runs.
            case "finish":
                invalidateSession();
                postTask(methodResult, new SessionAction(this, (byte) 3));
                return;
            case "overlay": {
                Object arguments = methodCall.arguments;
                // Any non-byte-array argument becomes null.
                byte[] data = arguments instanceof byte[] ? (byte[]) arguments : null;
                postTask(methodResult, new ValueAction(this, data, (byte) 1));
                return;
            }
            case "slideshow": {
                // Only an exact Boolean.TRUE enables; null or other types disable.
                boolean enabled = ValueUtils.areEqual(methodCall.argument("enabled"), Boolean.TRUE);
                postTask(methodResult, new FlagAction(this, enabled, (byte) 1));
                return;
            }
            case "deadmanWarning": {
                // Token and time are captured at call time, so the queued action sees the state as
                // it was when the warning arrived.
                int token = this.streamToken;
                long elapsedRealtime = SystemClock.elapsedRealtime();
                postTask(methodResult, new DeadmanWarningAction(this, token, elapsedRealtime));
                return;
            }
            // Answers success at once; the teardown by ControlTask runs later on the executor.
            case "stop":
                invalidateSession();
                executor.execute(new ControlTask(this, (byte) 3));
                methodResult.success(null);
                return;
            case "zoom": {
                Double factorArg = (Double) methodCall.argument("factor");
                double factor = factorArg != null ? factorArg.doubleValue() : 1.0;
                postTask(methodResult, new ZoomAction(this, factor));
                return;
            }
            case "click": {
                boolean on = ValueUtils.areEqual(methodCall.argument("on"), Boolean.TRUE);
                postTask(methodResult, new FlagAction(this, on, (byte) 2));
                return;
            }
            case "start": {
                // Arguments must be a map; otherwise the call fails before any permission request.
                Object arguments = methodCall.arguments;
                Map map;
                if (arguments instanceof Map) {
                    map = (Map) arguments;
                } else {
                    map = null;
                }
                if (map == null) {
                    methodResult.error("media_failure", "Invalid native media arguments.", null);
                    return;
                }
                String[] audioPermissions = {"android.permission.RECORD_AUDIO"};
                ArrayList permissions = new ArrayList<>(new ArrayCollection(audioPermissions, (byte) 0));
                // Recording audio is always requested, and the camera permission is added only
                // when "camera" is exactly true.
                if (ValueUtils.areEqual(map.get("camera"), Boolean.TRUE)) {
                    permissions.add("android.permission.CAMERA");
                }
                // Incrementing before the permission request gives this start its own token, and
                // any later start or invalidation makes the callback's copy differ.
                this.streamToken++;
                int token = this.streamToken;
                this.activity.runWithPermissions((String[]) permissions.toArray(new String[0]),
                        new StartPermissionCallback(token, this, methodResult, map));
                return;
            }
            case "identification": {
                Object arguments = methodCall.arguments;
                byte[] data;
                if (arguments instanceof byte[]) {
                    data = (byte[]) arguments;
                } else {
                    data = null;
                }
                short[] samples;
                try {
                    // A missing argument is treated as an empty array; an IllegalArgumentException
                    // from the conversion is reported as invalid arguments.
                    samples = MediaUtils.toPcmSamples(data == null ? new byte[0] : data);
                } catch (IllegalArgumentException e) {
                    methodResult.error("media_failure", "Invalid native media arguments.", null);
                    return;
                }
                // Refused unless the plugin is marked ready.
                if (!ready) {
                    methodResult.error("media_failure", "A native media operation is already in progress.", null);
                    return;
                }
                // The shared flag lets the callback and the timeout task coordinate on who
                // answers; e.g. 88200 samples give 88200*1000/44100 = 2000 ms plus 5000, a 7000 ms
                // timeout.
                CompletionFlag done = new CompletionFlag();
                AudioSource source = this.audioSource;
                IdentificationCallback callback = new IdentificationCallback(this, done, methodResult, (byte) 1);
                IdentificationRequest request = new IdentificationRequest();
                request.samples = samples;
                request.callback = callback;
                // Replaces any earlier request, since the audio source holds only one.
                source.identificationRequest = request;
                // Timeout: playback length at 44.1 kHz plus five seconds
                mainHandler.postDelayed(new DelayedTask(done, this, methodResult, (byte) 2),
                        samples.length * 1000L / 44100L + 5000L);
                return;
            }
            case "switchCamera": {
                Boolean front = (Boolean) methodCall.argument("frontCamera");
                boolean useFront = front != null ? front.booleanValue() : true;
                postTask(methodResult, new FlagAction(this, useFront, (byte) 0));
                return;
            }
            case "initialize":
                methodResult.success(null);
                return;
            case "release":
                invalidateSession();
                postTask(methodResult, new SessionAction(this, (byte) 2));
                return;
            case "stopVideo":
                postTask(methodResult, new SessionAction(this, (byte) 1));
                return;
            // The order matters: invalidateSession queues ControlTask 2, then ControlTask 3
            // follows, and SessionAction 4 runs last and answers, all on the single executor.
            case "dispose":
                this.previewCounter++;
                invalidateSession();
                executor.execute(new ControlTask(this, (byte) 3));
                postTask(methodResult, new SessionAction(this, (byte) 4));
                return;
            default:
                break;
        }
        // Unknown methods fall through the switch to here.
        methodResult.notImplemented();
    }

    /**
     * Plays a 90 ms tone and blocks the calling thread until it ends; 1320 Hz when highPitch,
     * otherwise 880 Hz. Any failure, including interruption of the sleep, escapes unchecked
     * through rethrowUnchecked.
     */
    public final void playBeep(boolean highPitch) {
        try {
            AudioManager audioManager = (AudioManager) activity.getSystemService("audio");
            int sdk = Build.VERSION.SDK_INT;
            AudioDeviceInfo deviceInfo;
            // Below API 31 no communication device is queried, so deviceInfo stays null.
            if (sdk >= Build.VERSION_CODES.S) {
                deviceInfo = audioManager.getCommunicationDevice();
            } else {
                deviceInfo = null;
            }

            int sampleRate = 16000;
            if (deviceInfo != null && deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                int[] sampleRates = deviceInfo.getSampleRates();
                if (ArrayUtils.indexOf(sampleRates, 8000) >= 0 && ArrayUtils.indexOf(sampleRates, 16000) < 0) {
                    sampleRate = 8000;
                }
            } else if (sdk >= Build.VERSION_CODES.S || !audioManager.isBluetoothScoOn()) {
                sampleRate = 44100;
            }

            double rate = sampleRate;
            // At 44100 Hz this gives 3969 samples and a 220-sample fade; at 16000 Hz, 1440 and 80;
            // at 8000 Hz, 720 and 40.
            int numSamples = (int) (0.09 * rate);
            int fadeSamples = (int) (0.005 * rate);
            short[] beepSamples = new short[numSamples];

            for (int i = 0; i < numSamples; i++) {
                double index = i;
                double fade = fadeSamples;
                // Gain ramps up over the first fade samples and down over the last, and is 1 in
                // between; with a fade of 220, sample 110 has gain 0.5.
                double gain = Math.min(1.0, Math.min(index / fade, (numSamples - i) / fade));
                // Peak amplitude 16383 is half the 16-bit range, leaving headroom before the 0.7
                // volume.
                beepSamples[i] = (short) (Math.sin((highPitch ? 1320 : 880) * 6.283185307179586 * index / rate) * gain * 16383.0);
            }

            AudioTrack audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(numSamples << 1).setTransferMode(AudioTrack.MODE_STATIC).build();
            try {
                audioTrack.setVolume(0.7f);
                audioTrack.write(beepSamples, 0, numSamples);
                audioTrack.play();
                // Sleeps for the tone length plus 20 ms, e.g. 3969*1000/44100 = 90 ms, so 110 ms,
                // before stopping; release always runs in finally.
                Thread.sleep(numSamples * 1000L / sampleRate + 20L);
                audioTrack.stop();
            } finally {
                audioTrack.release();
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * The player is detached from the fields before stop is attempted, so a failing stop still
     * leaves playback cleared. The message passed in wins; otherwise the first failure, stop then
     * overlay restore, becomes the message sent with the pending result.
     */
    public final void stopPlayback(String message) {
        playbackGeneration++;
        VideoPlayer player = videoPlayer;
        videoPlayer = null;
        bitmapItem = null;

        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                Log.e("MediaPlugin", "Stopping video playback failed: ".concat(e.getClass().getSimpleName()));
                if (message == null) {
                    message = "Could not stop the video file.";
                }
            }
        }

        // The audio source is reset and the overlay rebuilt even when stopping the player failed.
        audioSource.resetPlayback();
        MethodResult result = pendingResult;
        pendingResult = null;

        try {
            updateOverlay();
        } catch (Exception e) {
            if (message == null) {
                message = "Could not restore the broadcast scene.";
            }
        }

        // Only a request still waiting gets an answer, and it is posted to the main thread.
        if (result != null) {
            mainHandler.post(new ResultTask(message, result, (byte) 12));
        }
    }

    /**
     * Posts to the main thread because the event sink is used there.
     */
    public final void notifyFailure(String message) {
        mainHandler.post(new ResultTask(this, message, (byte) 13));
    }

    /**
     * Returns the existing session unchanged, so the withCamera flag takes effect only on first
     * creation; switchSource changes the source later.
     */
    public final CameraStreamer createCameraSession(boolean withCamera) throws CameraAccessException {
        CameraStreamer session = cameraSession;
        if (session != null) return session;

        Context appContext = activity.getApplicationContext();
        VideoSource source;
        if (withCamera) {
            source = createCamera2Source();
        } else {
            source = new FallbackSource();
        }

        StreamConfig config = new StreamConfig();
        config.enabled = true;

        VideoConfig videoConfig = new VideoConfig((byte) 1);
        EncoderConfig encConfig = new EncoderConfig(config);
        encConfig.input = videoConfig;
        config.encoder = encConfig;

        ((EncoderConfig) config.encoder).input = audioSource;

        CameraStreamer newSession = new CameraStreamer(Objects.requireNonNull(appContext), this, source, config);
        // Holds the camera source only for camera-backed sessions, so setFrontCamera has nothing
        // to switch otherwise.
        camera2Source = source instanceof Camera2Source ? (Camera2Source) source : null;
        cameraSession = newSession;

        return newSession;
    }

    /**
     * True only while ready and while the active token equals the latest stream token, so any
     * invalidateSession ends it.
     */
    public final boolean isActive() {
        return ready && activeToken == streamToken;
    }

    public final Camera2Source createCamera2Source() throws CameraAccessException {
        Camera2Source source = new Camera2Source(Objects.requireNonNull(activity.getApplicationContext()));
        // The code treats facing 2 as front; the comparison is (facing == 2) != frontCamera, so
        // the camera switches only on a mismatch.
        if (source.facing == 2 != frontCamera) {
            source.switchCamera();
        }
        return source;
    }

    @Override
    public final void onListen(EventSink sink) {
        this.eventSink = sink;
    }

    /**
     * Sends a failure event only for the active stream, so failures from a stream already
     * invalidated stay silent.
     */
    public final void reportFailure(String cause) {
        if (isActive()) {
            notifyFailure("failed");
        }
    }

    /**
     * Wraps the action with its result in a DelayedTask and runs it on the single executor, so
     * actions keep call order.
     */
    public final void postTask(MethodResult result, PluginAction action) {
        executor.execute(new DelayedTask(action, this, result, (byte) 3));
    }

    /**
     * Does nothing if all five settings match the prepared ones, e.g. [1280, 720, 2500000, 30, 0].
     * Otherwise it stops a running preview, reconfigures the codec, source, GL sizes and encoder,
     * and then restarts the preview and overlay only if they were running.
     */
    public final void prepareVideo(CameraStreamer session, int width, int height, int bitrate, int framerate, boolean isHevc) throws MediaException {
        List size = CollectionUtils.listOf(new Integer[]{width, height, bitrate, framerate, isHevc ? 1 : 0});

        if (ValueUtils.areEqual(this.previewSize, size)) {
            return;
        }

        boolean previewing = session.previewing;
        if (previewing) {
            session.stopPreview();
        }

        // Cleared before reconfiguring, so any early return or exception leaves the session marked
        // unprepared and startPreview will refuse.
        this.previewSize = null;

        VideoCodec codec;

        if (isHevc) codec = VideoCodec.H265;
        else codec = VideoCodec.H264;

        EncoderHolder holder = session.encoderHolder;

        // The held settings are changed only while that encoder is not running.
        if (!holder.running) {
            holder.settings.codec = codec;
        }

        session.recordController.codec = codec;

        // The codec ordinal selects the MIME type: 0 avc, 1 hevc, 2 av01, and any other value
        // throws.
        int ordinal = codec.ordinal();
        String mime;
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    throw new UnsupportedCodecException();
                }
                mime = "video/av01";
            } else {
                mime = "video/hevc";
            }
        } else {
            mime = "video/avc";
        }
        session.videoEncoder().mime = mime;

        // The profile-level value depends on the codec and on whether height is at least 1080.
        int profileLevel = isHevc
                ? (height >= 1080 ? MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel4 : MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel31)
                : (height >= 1080 ? MediaCodecInfo.CodecProfileLevel.AVCLevel41 : MediaCodecInfo.CodecProfileLevel.AVCLevel31);
        GlInterface engine = session.glInterface;

        // Returns with previewSize still null, so the caller sees the size as unprepared.
        if (session.streaming || session.isRecording() || session.previewing) {
            AppLog.warn("Stream, record and preview must be stopped before prepareVideo");
            return;
        }

        VideoSource source = session.videoSource;
        source.width = width;
        source.height = height;
        source.fps = framerate;
        source.setResolution(width, height);
        source.prepared = true;

        engine.encoderWidth = width;
        engine.encoderHeight = height;
        engine.previewAdapted = false;

        MainRender glRenderer = engine.renderManager.mainRender;
        Matrix.setIdentityM(glRenderer.rotationMatrix, 0);
        // Uses a fixed 270-degree rotation here; updateOrientation replaces it later based on the
        // display.
        Matrix.rotateM(glRenderer.rotationMatrix, 0, 270.0F, 0.0F, 0.0F, -1.0F);

        float[] matrix = glRenderer.mvpMatrix;
        Matrix.setIdentityM(matrix, 0);
        Matrix.multiplyMM(matrix, 0, glRenderer.scaleMatrix, 0, matrix, 0);
        Matrix.multiplyMM(matrix, 0, glRenderer.rotationMatrix, 0, matrix, 0);

        engine.applyEncoderSize();

        // A rejected configuration throws and previewSize stays null.
        if (!session.videoEncoder().prepareVideoEncoder(width, height, framerate, bitrate, 0, 1, 13, 1, profileLevel)) {
            throw new MediaException("media_failure", "The camera or video encoder does not support this quality.");
        }

        this.previewSize = size;

        if (previewing) {
            startPreview(session);
            updateOverlay();
        }
    }

    /**
     * Stops any preview, asks the UI side to release its view, and releases the Flutter surface on
     * the main thread. The camera session is torn down and dropped only when it isn't streaming; a
     * streaming session stays referenced.
     */
    public final void releaseSession() {
        streamOpen = false;

        CameraStreamer session = cameraSession;
        if (session != null && session.previewing) {
            session.stopPreview();
        }

        uiPoster.handler.post(new ReleaseTask(uiPoster, (byte) 20));

        if (session != null) {
            boolean streaming = session.streaming;
            if (!streaming) {
                if (streaming) {
                    session.stopStream();
                }

                if (session.isRecording()) {
                    EncoderState encoderState = session.recordController;
                    // Recording is ended by setting state 2 and clearing its start time, and
                    // sources and encoders are reset only if no stream uses them.
                    encoderState.state = 2;
                    encoderState.startTime = 0L;
                    if (!session.streaming) {
                        session.stopSources();
                        session.resetEncoders();
                    }
                }

                if (session.previewing) {
                    session.stopPreview();
                }

                session.stopSources();

                cameraSession = null;
                camera2Source = null;
                previewSize = null;
            }
        }

        SurfaceSession surface = this.surfaceSession;
        // The field is cleared before the release is posted, so no later call reuses a surface
        // being released.
        this.surfaceSession = null;

        if (surface != null) {
            mainHandler.post(new SurfaceReleaseTask(surface, (byte) 1));
        }
    }

    @Override
    public final void onCancel() {
        eventSink = null;
    }

    /**
     * Pushes the new overlay bitmap into the existing item without rebuilding the chain, using the
     * same copy rules as updateOverlay; does nothing while no item is set.
     */
    public final void updateBitmap() {
        Bitmap bitmap = overlayBitmap;
        if (bitmap == null) return;

        RenderItem item = currentItem;
        if (item instanceof BitmapRenderItem) {
            if (videoPlayer != null) {
                ((BitmapRenderItem) item).setFrame(bitmap.copy(Bitmap.Config.ARGB_8888, false));
            } else {
                ((BitmapRenderItem) item).bitmap = bitmap;
            }
        } else if (item instanceof ImageRenderItem) {
            ((ImageRenderItem) item).setImage(prepareBitmap(bitmap));
        }
    }

    /**
     * Runs on the caller's thread: the token increment makes isActive false at once, any pending
     * identification is dropped, audio is muted, and ControlTask 2 is queued behind earlier work.
     */
    public final void invalidateSession() {
        streamToken++;
        ready = false;
        audioSource.identificationRequest = null;
        audioSource.muted = true;
        executor.execute(new ControlTask(this, (byte) 2));
    }

    /**
     * With copyBitmapOnly the bitmap is simply copied; otherwise it is drawn over a canvas filled
     * with a fixed color, so transparent areas take that color.
     */
    public final Bitmap prepareBitmap(Bitmap bitmap) {
        if (copyBitmapOnly) {
            return bitmap.copy(Bitmap.Config.ARGB_8888, false);
        } else {
            Bitmap target = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(target);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
            return target;
        }
    }

    /**
     * The choice is kept for sources created later, and the current camera source is switched
     * right away if it faces the other way.
     */
    public final void setFrontCamera(boolean isFront) {
        frontCamera = isFront;
        Camera2Source source = camera2Source;
        if (source != null && source.facing == 2 != isFront) {
            source.switchCamera();
        }
    }

    /**
     * Tears down a running stream in order: playback, overlay and clock tasks, then the stream
     * itself with a bounded wait. It then resets the frame timer and overlay state, rebuilds the
     * filter chain, unmutes audio, and stops the preview unless the channel is still open.
     */
    public final void stopStreaming() {
        frameCounter = 0;

        if (hasPendingSize) {
            previewSize = null;
            hasPendingSize = false;
        }

        if (videoPlayer != null) {
            stopPlayback(null);
        }

        OverlayTask overlay = overlayTask;
        if (overlay != null) {
            Future future = overlay.future;
            if (future != null) {
                // cancel(false) doesn't interrupt a run already in progress; shutdown then keeps
                // its executor from taking new work.
                future.cancel(false);
            }
            overlay.future = null;
            overlay.executor.shutdown();
        }
        overlayTask = null;

        ClockOverlay clock = clockTask;
        if (clock != null) {
            Future future = clock.future;
            if (future != null) {
                future.cancel(false);
            }
            clock.future = null;
            clock.executor.shutdown();
        }
        clockTask = null;

        CameraStreamer session = cameraSession;
        try {
            if (session != null && session.streaming) {
                CountDownLatch latch = disconnectLatch = new CountDownLatch(1);
                session.stopStream();
                // Waits at most three seconds; a timeout is only logged and teardown continues.
                if (!latch.await(3L, TimeUnit.SECONDS)) {
                    Log.w("MediaPlugin", "RTMP disconnect did not complete in time");
                }
            }
        } catch (Exception e) {
            Log.e("MediaPlugin", "Stopping the stream failed: ".concat(e.getClass().getSimpleName()));
        } finally {
            disconnectLatch = null;
            // In finally, so the stream is marked inactive even if stopping threw.
            activeToken = -1;
        }

        if (session != null) {
            try {
                GlInterface engine = session.glInterface;
                if (engine != null) {
                    FrameTimer timer = engine.frameTimer;
                    timer.enabled = false;
                    timer.lastFrameTime = 0L;
                }
            } catch (Exception ignored) {
            }
        }

        currentItem = null;
        overlayBitmap = null;
        overlayEnabled = false;
        copyBitmapOnly = true;

        // Errors while rebuilding the chain are ignored so teardown can finish.
        try {
            updateOverlay();
        } catch (Exception ignored) {
        }

        // Reverses the mute set by invalidateSession.
        audioSource.muted = false;

        if (session != null && !streamOpen && session.previewing) {
            session.stopPreview();
        }
    }

    /**
     * Replaces the session's source only when its type differs from the one requested, and keeps
     * camera2Source in step; a source of the right type is left alone.
     */
    public final void switchSource(CameraStreamer session, boolean withCamera) throws CameraAccessException {
        VideoSource source = session.videoSource;

        if (withCamera) {
            if (!(source instanceof Camera2Source)) {
                Camera2Source newSource = createCamera2Source();
                session.changeVideoSource(newSource);
                camera2Source = newSource;
                return;
            }
        } else if (!(source instanceof FallbackSource)) {
            session.changeVideoSource(new FallbackSource());
            camera2Source = null;
            return;
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast lets any throwable, checked or not, leave a method that doesn't
        // declare it, and the return type lets callers write throw at the call site.
        throw (T) thrown;
    }
}
