// Stand-in for CameraX's Preview (a camera is a device): hands the camera's picture to the surface provider.
package androidx.camera.core;

import android.graphics.Bitmap;

public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    /** Where the preview shows the camera's frames. */
    public interface SurfaceProvider {
        void showFrame(Bitmap frame);
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    @Override
    public void attach(Bitmap picture) {
        if (surfaceProvider != null) surfaceProvider.showFrame(picture);
    }
}
