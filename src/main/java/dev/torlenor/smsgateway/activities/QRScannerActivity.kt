package dev.torlenor.smsgateway.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import app.db.ReceivedMessageDao
import androidx.activity.result.d_2
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.O_2
import dev.torlenor.smsgateway.R
import e.h_2
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import w.z_2

/**
 * Camera preview for QR scanning; the activity closes itself if camera permission is refused.
 */
class QRScannerActivity : h_2() {

    lateinit var previewView: PreviewView
    lateinit var cameraExecutor: ExecutorService
    lateinit var cameraPermissionLauncher: d_2<String>
    val scanner = ReceivedMessageDao(17)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131427357)

        cameraPermissionLauncher = registerForActivityResult(O_2(2)) { isGranted ->
            if (isGranted) {
                startCamera()
            } else {
                finish()
            }
        } as d_2<String>

        previewView = findViewById(R.id.previewView)
        // Single-thread executor owned by this activity and shut down in onDestroy.
        cameraExecutor = Executors.newSingleThreadExecutor()

        // Check and request camera permission
        when {
            // With permission already granted the camera starts at once; otherwise the launcher
            // callback either starts it or finishes.
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED -> {
                startCamera()
            }
            else -> {
                cameraPermissionLauncher.a(Manifest.permission.CAMERA)
            }
        }
    }

    var camera: z_2? = null
    var scanHandled = false

    fun startCamera() {
        // The provider arrives asynchronously; the listener runs on the main thread.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener(
            G.d_2(cameraProviderFuture, 6, this),
            ContextCompat.getMainExecutor(this)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // A back press reports result code 101 to the caller.
        setResult(101)
    }
}
