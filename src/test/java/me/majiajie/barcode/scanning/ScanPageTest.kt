package me.majiajie.barcode.scanning

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.view.PreviewView
import com.google.zxing.BarcodeFormat.CODE_128
import com.google.zxing.BarcodeFormat.QR_CODE
import me.majiajie.barcode.scanning.bean.ScanConfig
import me.majiajie.barcode.scanning.example.ExampleScreen
import me.majiajie.barcode.scanning.example.answerCameraPermission
import me.majiajie.barcode.scanning.example.handBack
import me.majiajie.barcode.scanning.example.openPage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanPageTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val contract = ScanBarcodeContract()

    private fun pageIntent() = contract.createIntent(RuntimeEnvironment.getApplication(), null)

    private fun startPage() = Robolectric.buildActivity(ScaningActivity::class.java, pageIntent()).setup().get()

    /**
     * Reads the page's result as the launching app would see it; a page that finished without a
     * code is expected to give null.
     */
    private fun ScaningActivity.result() = contract.parseResult(shadowOf(this).resultCode, shadowOf(this).resultIntent)

    @Test
    fun pageShowsItsLayoutAndAsksForTheCamera() {
        val page = startPage()

        assertTrue(page.findViewById<ImageView>(R.id.btn_close).isShown)
        assertEquals("手电筒", page.findViewById<TextView>(R.id.btn_flash).text)
        assertTrue(page.findViewById<PreviewView>(R.id.preview).isShown)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(page).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun contractHandsTheAppTheFirstCodeRead() {
        cameraPictures(folder, null, QR_CODE to "hello")
        val app = Robolectric.buildActivity(ExampleScreen::class.java).setup().get()
        val launched = shadowOf(app).nextStartedActivityForResult.intent

        handBack(app, launched, openPage(launched))

        assertEquals("Read: hello", app.shown.text)
    }

    @Test
    fun closeAndBackGiveNoResult() {
        val closed = startPage()
        closed.findViewById<ImageView>(R.id.btn_close).performClick()
        val backed = startPage()
        backed.onBackPressed()

        assertTrue(closed.isFinishing && backed.isFinishing)
        assertNull(closed.result())
        assertNull(backed.result())
    }

    @Test
    fun startActivityForResultAnswersItsRequestCode() {
        cameraPictures(folder, CODE_128 to "abc-123")
        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Starts the page through its own launcher rather than the contract, and checks the
        // request code it used against REQUEST_CODE.
        ScaningActivity.startActivityForResult(app, ScanConfig())
        val started = shadowOf(app).nextStartedActivityForResult

        val page = openPage(started.intent)

        assertEquals(ScaningActivity.REQUEST_CODE, started.requestCode)
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        assertEquals("abc-123", ScaningActivity.getResult(shadowOf(page).resultIntent))
    }

    @Test
    fun torchButtonFlipsAndTheTorchFollows() {
        cameraPictures(folder, null)
        val flash = openPage(pageIntent()).findViewById<TextView>(R.id.btn_flash)

        flash.performClick()
        assertTrue(flash.isSelected)
        flash.performClick()
        assertFalse(flash.isSelected)
        assertEquals(listOf("torch on", "torch off"), ShadowLog.getLogsForTag("CameraStub").map { it.msg })
    }

    @Test
    fun rotatedPageBindsTheCameraAgain() {
        cameraPictures(folder, null)
        val page = Robolectric.buildActivity(ScaningActivity::class.java, pageIntent()).setup()
        answerCameraPermission(page.get(), true)

        page.recreate()
        page.get().findViewById<TextView>(R.id.btn_flash).performClick()

        assertEquals(listOf("torch on"), ShadowLog.getLogsForTag("CameraStub").map { it.msg })
    }

    @Test
    fun deniedPermissionToastsAndReadsNothing() {
        cameraPictures(folder, QR_CODE to "unseen")
        // With grant false the application never receives the camera permission, and the picture
        // set above is expected to go unread while the page stays open.
        val page = openPage(pageIntent(), grant = false)

        assertEquals("需要相机权限", ShadowToast.getTextOfLatestToast())
        assertFalse(page.isFinishing)
    }

    @Test
    fun emptyResultScansAgain() {
        cameraPictures(folder, QR_CODE to "next")
        val page = startPage()
        (page.supportFragmentManager.findFragmentByTag("ScaningFragment") as IScanControl).stopScan()
        // Scanning was stopped before the permission is answered, so the picture is expected to
        // stay unread and the page to stay open.
        answerCameraPermission(page, true)
        assertFalse(page.isFinishing)

        // An empty result is expected to restart scanning, so the waiting picture is read and
        // becomes the page's result.
        page.scanResult(emptyList())
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("next", page.result())
    }
}
