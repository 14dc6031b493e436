// Stand-in for CameraX's ImageProxy (a camera is a device): one frame, its single plane holding
// one luminance byte per pixel, row after row.
package androidx.camera.core;

import java.nio.ByteBuffer;

public final class ImageProxy implements AutoCloseable {
    private final byte[] luminance;
    private final int width;
    private final int height;

    public interface PlaneProxy {
        ByteBuffer getBuffer();
    }

    public ImageProxy(byte[] luminance, int width, int height) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public PlaneProxy[] getPlanes() {
        return new PlaneProxy[] {() -> ByteBuffer.wrap(luminance)};
    }

    @Override
    public void close() {
    }
}
