/*
 * Embeds ScaningFragment in a plain FragmentActivity that collects every reported barcode, and
 * drives scanning through the IScanControl that attachToActivity returns. Each host is started
 * after cameraPictures sets its frames. The camera permission is granted only after the fragment
 * is attached.
 */
package me.majiajie.barcode.scanning

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.google.zxing.BarcodeFormat.CODE_128
import com.google.zxing.BarcodeFormat.EAN_8
import com.google.zxing.BarcodeFormat.QR_CODE
import me.majiajie.barcode.scanning.bean.Barcode
import me.majiajie.barcode.scanning.bean.BarcodeFormat
import me.majiajie.barcode.scanning.bean.ScanConfig
import me.majiajie.barcode.scanning.example.answerCameraPermission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class HostScreen : FragmentActivity(), IScanCallback {
    /**
     * Results build up across calls, so a test can count the reads each startScan produced.
     */
    val results = mutableListOf<Barcode>()

    override fun scanResult(barcodes: List<Barcode>) {
        results += barcodes
    }
}

@RunWith(RobolectricTestRunner::class)
class ScaningFragmentTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles the main looper after attaching, so anything the attach posted there has run before
     * the test goes on.
     */
    private fun attach(host: HostScreen, config: ScanConfig) =
        ScaningFragment.attachToActivity(android.R.id.content, host.supportFragmentManager, config).also { idle() }

    private fun startHost(vararg codes: Pair<com.google.zxing.BarcodeFormat, String>): HostScreen {
        cameraPictures(folder, *codes)
        return Robolectric.buildActivity(HostScreen::class.java).setup().get()
    }

    private fun firstRead(config: ScanConfig, vararg codes: Pair<com.google.zxing.BarcodeFormat, String>): Barcode {
        val host = startHost(*codes)
        attach(host, config)
        answerCameraPermission(host, true)
        return host.results.first()
    }

    @Test
    fun embeddedScannerReportsAndIsControlled() {
        val host = startHost(QR_CODE to "one", CODE_128 to "two")
        val control = attach(host, ScanConfig())
        // Scanning is stopped before the permission is granted, so nothing is expected to be
        // reported until startScan.
        control.stopScan()
        answerCameraPermission(host, true)
        assertTrue(host.results.isEmpty())

        // Each startScan is expected to report one code: the first picture here, and the second
        // after the next startScan.
        control.startScan()
        idle()
        val one = host.results.single()
        assertEquals("one" to BarcodeFormat.QR_CODE, one.text to one.format)
        assertTrue(one.boundingBox!!.width() > 100)

        control.startScan()
        idle()
        assertEquals("two" to BarcodeFormat.CODE_128, host.results.last().let { it.text to it.format })
        // Attaching again with another config is expected to return the same control, not a second
        // fragment.
        assertSame(control, attach(host, ScanConfig(listOf(BarcodeFormat.AZTEC))))
    }

    @Test
    fun formatsLimitWhatIsRead() {
        // Limited to QR_CODE, the CODE_128 picture is expected to be passed over. With the default
        // config and with an empty format list, CODE_128 and EAN_8 are expected to be read.
        assertEquals("qr", firstRead(ScanConfig(listOf(BarcodeFormat.QR_CODE)), CODE_128 to "code", QR_CODE to "qr").text)
        assertEquals("code", firstRead(ScanConfig(), CODE_128 to "code").text)
        assertEquals(BarcodeFormat.EAN_8, firstRead(ScanConfig(emptyList()), EAN_8 to "96385074").format)
    }
}
