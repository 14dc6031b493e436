// Stand-in for CameraX's UseCase (a camera is a device): what the stand-in camera feeds its picture to.
package androidx.camera.core;

import android.graphics.Bitmap;

public abstract class UseCase {
    /** The camera starts showing the picture. */
    public abstract void attach(Bitmap picture);

    /** The camera stops. */
    public void detach() {
    }
}
