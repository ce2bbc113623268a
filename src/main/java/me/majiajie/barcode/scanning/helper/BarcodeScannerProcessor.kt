/*
 * Runs ML Kit barcode detection on CameraX frames and reports the outcome on the main thread. A
 * scanner limited to the configured formats is built on first use. Each frame is wrapped with its
 * rotation and processed, then routed to onSuccess or onFailure. close() ends use of the
 * processor.
 */
package me.majiajie.barcode.scanning.helper

import android.annotation.SuppressLint

import androidx.camera.core.ImageProxy

import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

import me.majiajie.barcode.scanning.bean.BarcodeFormat

class BarcodeScannerProcessor(

    /**
     * 指定要扫描的条形码类型 Specify the barcode type to scan
     */
    private val formats: List<BarcodeFormat>,

    /**
     * 扫描成功回调 Scan the success callback
     */
    private val onSuccess: (List<Barcode>) -> Unit,

    /**
     * 扫描失败回调 Scan failed callback
     */
    private val onFailure: ((Exception?) -> Unit)? = null

) {

    /**
     * 回调执行器
     */
    private val executor = ScopedExecutor(TaskExecutors.MAIN_THREAD)

    /**
     * 扫描器(延迟创建)
     * Scanner (created lazily)
     */
    private val scanner: BarcodeScanner by lazy {
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().apply {
                // The builder takes one format plus a vararg of the rest, so the list is split:
                // [CODE_128, QR_CODE] passes CODE_128's code, then QR_CODE's code as the vararg.
                when (formats.size) {
                    // An empty list means no restriction, so every format is scanned.
                    0 -> setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                    1 -> setBarcodeFormats(formats.first().n)
                    else -> setBarcodeFormats(
                        formats.first().n,
                        *formats.subList(1, formats.size).map { it.n }.toIntArray()
                    )
                }
            }.build()
        )
    }

    @SuppressLint("UnsafeOptInUsageError")
    fun detectInImage(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        // When the proxy carries no media image, no scan runs and no callback fires.
        if (mediaImage != null) {
            val image =
                InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            scanner.process(image)
                .addOnSuccessListener(executor) { barcodes ->
                    if (barcodes.isEmpty()) {
                        // Finding nothing is reported as a failure with a null exception; real
                        // errors pass a non-null exception.
                        onFailure?.invoke(null)
                    } else {
                        onSuccess.invoke(barcodes)
                    }
                }
                .addOnFailureListener(executor) { e ->
                    onFailure?.invoke(e)
                }
                .addOnCompleteListener(executor) {
                    // The frame is released only after ML Kit has finished with it, on both the
                    // success and the failure path.
                    imageProxy.close()
                }
        }
    }

    /**
     * Shuts down the callback executor before closing the scanner.
     */
    fun close() {
        executor.shutdown()
        scanner.close()
    }

}
