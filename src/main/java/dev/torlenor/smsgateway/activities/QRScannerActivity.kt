/*
 * Shows a camera preview for QR scanning. It checks the camera permission and either starts the
 * camera right away or asks for it, closing the screen on denial. Starting the camera waits for
 * the process camera provider, then passes it to CameraProviderListener on the main thread
 * together with this activity. The single-thread executor made in onCreate is shut down in
 * onDestroy.
 */
package dev.torlenor.smsgateway.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import com.google.zxing.qrcode.QRCodeReader
import androidx.activity.result.ActivityResultLauncher
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.activity.result.contract.ActivityResultContracts
import dev.torlenor.smsgateway.R
import androidx.activity.ComponentActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import androidx.camera.core.Camera

class QRScannerActivity : ComponentActivity() {

    lateinit var previewView: PreviewView
    lateinit var cameraExecutor: ExecutorService
    lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>
    val scanner = QRCodeReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scanner)

        // The launcher is registered in onCreate because the Activity Result API requires
        // registration before the activity is started.
        cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                startCamera()
            } else {
                finish()
            }
        }

        previewView = findViewById(R.id.previewView)!!
        // One worker thread is created per activity instance and released in onDestroy.
        cameraExecutor = Executors.newSingleThreadExecutor()

        // Check and request camera permission
        when {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED -> {
                startCamera()
            }
            else -> {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    var camera: Camera? = null
    var scanHandled = false

    /**
     * ProcessCameraProvider.getInstance returns a future, and the listener runs on the main
     * executor once the provider is ready.
     */
    fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener(
            CameraProviderListener(cameraProviderFuture, this),
            ContextCompat.getMainExecutor(this)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown stops new tasks from being accepted; tasks already submitted may still finish.
        cameraExecutor.shutdown()
    }

    override fun onBackPressed() {
        // The caller receives result code 101 when the user leaves with back, and it is set before
        // default back handling finishes the activity.
        setResult(101)
        super.onBackPressed()
    }
}
