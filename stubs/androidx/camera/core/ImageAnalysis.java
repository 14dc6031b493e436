// Stand-in for CameraX's ImageAnalysis (a camera is a device): while bound, hands the analyzer a frame
// of the camera's picture (its luminance) every 100 ms on the analyzer's executor, until unbound or
// until that executor is shut down.
package androidx.camera.core;

import android.graphics.Bitmap;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ImageAnalysis extends UseCase {
    private Executor executor;
    private Analyzer analyzer;
    private volatile boolean running;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    public void attach(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luminance = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            luminance[i] = (byte) ((((p >> 16) & 0xff) * 77 + ((p >> 8) & 0xff) * 150 + (p & 0xff) * 29) >> 8);
        }
        running = true;
        Thread frames = new Thread(() -> {
            try {
                while (running && analyzer != null) {
                    executor.execute(() -> analyzer.analyze(new ImageProxy(luminance, width, height)));
                    Thread.sleep(100);
                }
            } catch (RejectedExecutionException | InterruptedException e) {
                running = false;
            }
        }, "camera-frames");
        frames.setDaemon(true);
        frames.start();
    }

    @Override
    public void detach() {
        running = false;
    }
}
