package dev.torlenor.smsgateway.activities

import android.app.Activity
import android.content.Intent
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import app.notify.PairingPayload
import com.google.common.util.concurrent.ListenableFuture
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import org.json.JSONObject

/**
 * Camera-provider listener of QRScannerActivity: binds the preview and an analyser that
 * decodes frames with the activity's scanner until one holds a pairing code, written as JSON
 * {"site_url": ..., "token": ...}. That payload goes back to the caller as the extras "site_url"
 * and "token" with RESULT_OK, once (scanHandled).
 */
class CameraProviderListener(
    val future: ListenableFuture<ProcessCameraProvider>,
    val activity: QRScannerActivity
) : Runnable {
    override fun run() {
        val cameraProvider = future.get()
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(activity.previewView.surfaceProvider)
        val imageAnalysis = ImageAnalysis.Builder().build()
        imageAnalysis.setAnalyzer(activity.cameraExecutor) { image -> analyze(image) }
        cameraProvider.unbindAll()
        activity.camera = cameraProvider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis)
    }

    fun analyze(image: ImageProxy) {
        try {
            if (activity.scanHandled) return
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
            val source = PlanarYUVLuminanceSource(bytes, image.width, image.height, 0, 0, image.width, image.height, false)
            val json = JSONObject(activity.scanner.decode(BinaryBitmap(HybridBinarizer(source))).text)
            val payload = PairingPayload(json.getString("site_url"), json.getString("token"))
            activity.scanHandled = true
            activity.runOnUiThread {
                activity.setResult(Activity.RESULT_OK, Intent().putExtra("site_url", payload.siteUrl).putExtra("token", payload.token))
                activity.finish()
            }
        } catch (e: Exception) {
            // No QR code in this frame, or one that is no pairing code: the next frame is tried.
        } finally {
            image.close()
        }
    }
}
