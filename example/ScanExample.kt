/*
 * Example: an app screen that scans through ScanBarcodeContract and shows the text that comes back.
 * Robolectric is its host; the camera stand-in of stubs/ sees the pictures named by camera.pictures:
 *   mvn -q test -Dtest=ScanExample -Dcamera.pictures=a.png:b.png
 */
package me.majiajie.barcode.scanning.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import me.majiajie.barcode.scanning.R
import me.majiajie.barcode.scanning.ScanBarcodeContract
import me.majiajie.barcode.scanning.ScaningActivity
import me.majiajie.barcode.scanning.bean.ScanConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's screen: it opens the scan page at once and shows what it read. */
class ExampleScreen : ComponentActivity() {
    lateinit var shown: TextView

    private val scan = registerForActivityResult(ScanBarcodeContract()) { text ->
        shown.text = if (text != null) "Read: $text" else "Nothing was read."
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shown = TextView(this)
        setContentView(shown)
        scan.launch(ScanConfig())
    }
}

/** The host's part: Android starts the page that an app launched, and the user answers its camera permission. */
fun openPage(intent: Intent, grant: Boolean = true): ScaningActivity {
    val page = Robolectric.buildActivity(ScaningActivity::class.java, intent).setup().get()
    answerCameraPermission(page, grant)
    return page
}

fun answerCameraPermission(activity: Activity, grant: Boolean) {
    // None is asked for once the app holds the permission.
    shadowOf(activity).lastRequestedPermission?.let { request ->
        if (grant) shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Android hands the finished page's result back to the app that launched it. */
fun handBack(app: Activity, launched: Intent, page: Activity) =
    shadowOf(app).receiveResult(launched, shadowOf(page).resultCode, shadowOf(page).resultIntent)

@RunWith(RobolectricTestRunner::class)
class ScanExample {
    @Test
    fun run() {
        val app = Robolectric.buildActivity(ExampleScreen::class.java).setup().get()
        val launched = shadowOf(app).nextStartedActivityForResult.intent
        val page = openPage(launched)
        // Every picture has been seen: a page that read nothing is left by its close button.
        if (!page.isFinishing) page.findViewById<View>(R.id.btn_close).performClick()
        handBack(app, launched, page)
        println(app.shown.text)
    }
}
