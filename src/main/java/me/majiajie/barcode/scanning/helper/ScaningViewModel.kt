/*
 * Coordinates camera startup and barcode scanning state for a scanning screen.
 * onGrantCameraPermission wires startScanLiveData to two sources: the scanning flag and a camera
 * provider that arrives asynchronously on the main executor. While scanning is on, the provider is
 * published; when scanning is off, all use cases are unbound from it. Frames go through
 * detectInImage to a processor built on first use, and the processor's callback turns scanning off
 * and posts the barcodes. setScanConfig must come before the first frame, because the formats are
 * read only when the processor is built.
 */
package me.majiajie.barcode.scanning.helper

import android.annotation.SuppressLint
import android.app.Application
import android.util.Log
import android.widget.Toast
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.google.mlkit.vision.barcode.Barcode
import me.majiajie.barcode.scanning.bean.ScanConfig

class ScaningViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Created lazily by getBarcodeScannerProcessor; onCleared closes it and sets it back to null.
     */
    private var barcodeScannerProcessor: BarcodeScannerProcessor? = null

    /**
     * Emits the camera provider each time scanning is on and a provider is available.
     */
    private val startScanLiveData = MediatorLiveData<ProcessCameraProvider>()
    /**
     * Starts as true, so the first provider to arrive is published at once.
     */
    private val scaningLiveData = MutableLiveData(true)
    private val cameraProviderLiveData = MutableLiveData<ProcessCameraProvider>()

    private val scanResult = MutableLiveData<List<Barcode>>()

    private var scanConfig : ScanConfig?= null

    /**
     * Set on the first call to onGrantCameraPermission; later calls return early.
     */
    private var cameraRequested = false

    /**
     * 初始化相机
     */
    fun getProcessCameraProvider(): LiveData<ProcessCameraProvider> {
        return startScanLiveData
    }

    fun getBarcodes(): LiveData<List<Barcode>> {
        return scanResult
    }

    override fun onCleared() {
        barcodeScannerProcessor?.let {
            it.close()
            barcodeScannerProcessor = null
        }

        super.onCleared()
    }

    fun setScanConfig(scanConfig: ScanConfig?){
        this.scanConfig = scanConfig
    }

    /**
     * Only the first call adds the sources, as MediatorLiveData rejects a source that is added again
     * with a different observer; the permission is granted again whenever the fragment's view is
     * recreated. Either source may change first, so each observer reads the other's current value.
     */
    fun onGrantCameraPermission() {
        if (cameraRequested) return
        cameraRequested = true

        startScanLiveData.addSource(scaningLiveData) {
            val cameraProvider = cameraProviderLiveData.value ?: return@addSource
            if (it) {
                startScanLiveData.setValue(cameraProvider)
            } else {
                cameraProvider.unbindAll()
            }
        }

        startScanLiveData.addSource(cameraProviderLiveData) {
            val cameraProvider = it ?: return@addSource
            // Never null, since the field starts at true and setScaning only stores a non-null
            // Boolean.
            val scaning = scaningLiveData.value!!
            if(scaning){
                startScanLiveData.setValue(cameraProvider)
            }else{
                cameraProvider.unbindAll()
            }

        }

        val cameraProviderFuture = ProcessCameraProvider.getInstance(getApplication())

        cameraProviderFuture.addListener(
                Runnable {
                    try {
                        cameraProviderLiveData.value = cameraProviderFuture.get()
                    } catch (e: Throwable) {
                        Log.e(TAG, "Unhandled exception", e)
                        // Without a provider the camera is never bound, so the user is told.
                        Toast.makeText(getApplication(), "相机启动失败", Toast.LENGTH_SHORT).show()
                    }
                },
                ContextCompat.getMainExecutor(getApplication()))
    }

    /**
     * 设置扫码状态
     */
    fun setScaning(scan: Boolean) {

        if(scan){
            // The previous result is cleared before scanning resumes, so observers do not read old
            // barcodes as a new scan.
            scanResult.value = null
        }

        scaningLiveData.value = scan
    }

    /**
     * 扫码
     */
    @SuppressLint("UnsafeOptInUsageError")
    fun detectInImage(imageProxy: ImageProxy) {
        getBarcodeScannerProcessor().detectInImage(imageProxy)
    }

    private fun getBarcodeScannerProcessor(): BarcodeScannerProcessor {
        if (barcodeScannerProcessor == null) {

            // The formats are read only here; a later setScanConfig does not change an existing
            // processor. A null config gives an empty list.
            val formats = scanConfig?.formats ?: emptyList()
            barcodeScannerProcessor = BarcodeScannerProcessor(formats, {
                // Scanning is turned off first, which unbinds the camera through the
                // scaningLiveData source, and only then are the barcodes posted.
                setScaning(false)
                scanResult.value = it
            })

        }

        return barcodeScannerProcessor!!
    }

    companion object {
        private const val TAG = "ScaningViewModel"
    }

}
