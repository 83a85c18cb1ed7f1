// Stand-in for the streaming library's camera streamer: state only, no GL, codec, camera or RTMP
// work. startStream opens a plain TCP connection to the url's host and port and writes the audio
// input's 16-bit frames to it, paced at 44.1 kHz.
package unnamed;

import android.content.Context;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.CountDownLatch;

public class CameraStreamer implements Runnable {
    public final GlInterface glInterface = new GlInterface();
    public volatile VideoSource videoSource;
    public volatile boolean previewing;
    public volatile boolean streaming;
    public final EncoderHolder encoderHolder = new EncoderHolder();
    public final EncoderState recordController = new EncoderState();
    private final CameraStreamPlugin plugin;
    private final StreamConfig config;
    private volatile Socket socket;
    private Thread thread;
    private String url;

    public CameraStreamer(Context context, CameraStreamPlugin plugin, VideoSource source, StreamConfig config) {
        this.plugin = plugin;
        this.videoSource = source;
        this.config = config;
    }

    public VideoEncoder videoEncoder() {
        return encoderHolder.settings;
    }

    public boolean isRecording() {
        return recordController.state == 1;
    }

    public void stopPreview() {
        previewing = false;
        if (!streaming) stopSources();
    }

    public void stopSources() {
        videoSource.stop();
    }

    public void resetEncoders() {
        encoderHolder.running = false;
    }

    public void changeVideoSource(VideoSource source) {
        VideoSource old = videoSource;
        videoSource = source;
        if (old.isRunning()) {
            old.stop();
            source.start(glInterface.renderManager.mainRender.surfaceTexture);
        }
    }

    public synchronized void startStream(String url) {
        if (!glInterface.running.get()) glInterface.start();
        if (!videoSource.isRunning()) videoSource.start(glInterface.renderManager.mainRender.surfaceTexture);
        audio().start();
        this.url = url;
        streaming = true;
        thread = new Thread(this, "stream");
        thread.start();
    }

    public synchronized void stopStream() {
        streaming = false;
        try {
            Socket s = socket;
            if (s != null) s.close();
            thread.join();
        } catch (Exception e) {
            AppLog.warn("Closing the stream failed: " + e);
        }
        socket = null;
        audio().stop();
        CountDownLatch latch = plugin.disconnectLatch;
        if (latch != null) latch.countDown();
    }

    private AudioSource audio() {
        return (AudioSource) ((EncoderConfig) config.encoder).input;
    }

    @Override
    public void run() {
        OutputStream out = null;
        Socket s = new Socket();
        socket = s;
        try {
            URI uri = new URI(url);
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), 5000);
            out = s.getOutputStream();
        } catch (Exception e) {
            if (streaming) plugin.reportFailure(e.toString());
        }
        short[] frame = new short[1024];
        byte[] bytes = new byte[2048];
        long next = System.nanoTime();
        while (streaming) {
            audio().read(frame);
            try {
                if (out != null) {
                    for (int i = 0; i < frame.length; i++) {
                        bytes[2 * i] = (byte) frame[i];
                        bytes[2 * i + 1] = (byte) (frame[i] >> 8);
                    }
                    out.write(bytes);
                }
                next += 1024 * 1000000000L / 44100;
                long wait = next - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            } catch (Exception e) {
                if (streaming) plugin.reportFailure(e.toString());
                out = null;
            }
        }
        try {
            s.close();
        } catch (Exception e) {
            AppLog.warn("Closing the connection failed: " + e);
        }
    }
}
