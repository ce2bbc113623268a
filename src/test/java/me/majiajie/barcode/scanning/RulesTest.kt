/*
 * Checks two rules of the library's data path without any page. The first is how ML Kit barcodes
 * are turned into the library's Barcode list. The second is that a decode finishing after the view
 * model is cleared leaves no barcodes behind.
 */
package me.majiajie.barcode.scanning

import android.graphics.Rect
import android.os.Looper
import androidx.camera.core.PictureFrame
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.google.zxing.BarcodeFormat.QR_CODE
import me.majiajie.barcode.scanning.bean.Barcode
import me.majiajie.barcode.scanning.bean.BarcodeFormat
import me.majiajie.barcode.scanning.bean.ScanConfig
import me.majiajie.barcode.scanning.bean.toResult
import me.majiajie.barcode.scanning.helper.ScaningViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.google.mlkit.vision.barcode.Barcode as MlKitBarcode

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun barcodesWithoutTextAreDroppedAndUnknownFormatsKept() {
        val box = Rect(1, 2, 3, 4)
        // A null and an empty raw value are both expected to be dropped. The value 9999 is not
        // among the stub's format constants and is expected to give a null format. The value 256
        // is the stub's QR_CODE constant.
        val found = listOf(MlKitBarcode(null, 256, box), MlKitBarcode("", 256, box),
            MlKitBarcode("t", 9999, box), MlKitBarcode("q", 256, box))

        // The expected list keeps the input order of the barcodes that survive.
        assertEquals(listOf(Barcode("t", null, box), Barcode("q", BarcodeFormat.QR_CODE, box)), found.toResult())
    }

    @Test
    fun lateResultAfterTheViewModelIsClearedIsDropped() {
        val picture = cameraPictures(folder, QR_CODE to "late").single()
        val store = ViewModelStore()
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(RuntimeEnvironment.getApplication())
        val model = ViewModelProvider(store, factory).get(ScaningViewModel::class.java)
        model.setScanConfig(ScanConfig())

        model.detectInImage(PictureFrame(picture) {})
        // The store is cleared before the main looper runs, so any result still waiting on the
        // main thread arrives after the model is cleared.
        store.clear()
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(model.getBarcodes().value)
    }
}
