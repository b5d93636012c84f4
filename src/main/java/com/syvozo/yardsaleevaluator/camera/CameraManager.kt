/*
 * Wraps CameraX. startCamera gets the process-wide provider, builds a preview and a still-capture
 * use case and binds both to a lifecycle. capturePhoto then turns CameraX's capture callback into
 * a suspend call that returns JPEG bytes, and shutdown unbinds. The field imageCapture is the
 * state shared between them. It is set only once binding has returned, so capturePhoto throws
 * until a start has bound the camera.
 */
package com.syvozo.yardsaleevaluator.camera

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.await
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Binds the back camera's preview and still capture to a lifecycle, and takes JPEG photos.
 */
class CameraManager(private val context: Context) {

    /**
     * Kept so shutdown can unbind whatever the last startCamera bound.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Null before the first successful bind and after shutdown; capturePhoto checks it first.
     */
    private var imageCapture: ImageCapture? = null

    /** Throws when no camera can be bound, for example on a device without one. */
    suspend fun startCamera(lifecycleOwner: LifecycleOwner, previewView: PreviewView) {
        val provider = ProcessCameraProvider.getInstance(context).await()
        cameraProvider = provider
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        val capture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
        // Clears bindings from any earlier call, so a repeated start, for a new PreviewView for
        // example, binds exactly this preview and capture pair.
        provider.unbindAll()
        provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
        // Assigned only after bindToLifecycle returns, so a bind that throws does not install this
        // capture.
        imageCapture = capture
    }

    /** Returns the photo's JPEG bytes; throws when the camera was not started or capture fails. */
    suspend fun capturePhoto(): ByteArray {
        // Reached whenever startCamera never finished binding, such as when the preview was never
        // shown.
        val capture = imageCapture ?: throw IllegalStateException("Camera not started")
        return suspendCancellableCoroutine { continuation ->
            capture.takePicture(
                ContextCompat.getMainExecutor(context),
                object : ImageCapture.OnImageCapturedCallback() {
                    override fun onCaptureSuccess(image: ImageProxy) {
                        // ImageCapture's default output format is JPEG, held whole in plane 0.
                        val bytes = image.use {
                            // The bytes are copied out inside use, because the buffer belongs to
                            // the ImageProxy and is invalid once use closes it.
                            val buffer = it.planes[0].buffer
                            ByteArray(buffer.remaining()).also { data -> buffer.get(data) }
                        }
                        // Runs on the main executor passed to takePicture, so the suspended caller
                        // resumes from the main thread's callback.
                        continuation.resume(bytes)
                    }

                    override fun onError(exception: ImageCaptureException) {
                        continuation.resumeWithException(exception)
                    }
                }
            )
        }
    }

    /**
     * cameraProvider is kept, so a later startCamera rebinds through the same provider;
     * capturePhoto throws again until then.
     */
    fun shutdown() {
        cameraProvider?.unbindAll()
        imageCapture = null
    }
}
