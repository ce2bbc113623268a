/*
 * Checks the page's scan line animation. The test sends the window visibility changes itself and
 * advances a paused frame clock. It expects the line to move down while the window is visible and
 * to be made INVISIBLE when the window is gone.
 */
package me.majiajie.barcode.scanning

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SimpleScanLineTest {
    @Test
    fun lineMovesWhileTheWindowIsVisibleAndHidesWhenNot() {
        val intent = ScanBarcodeContract().createIntent(RuntimeEnvironment.getApplication(), null)
        val line = Robolectric.buildActivity(ScaningActivity::class.java, intent).setup().get()
            .findViewById<View>(R.id.layout_line)
        // The moving view is layout_line; its parent's height sets how far the line is expected to
        // travel.
        val scanLine = line.parent as View

        // Frames come as the clock is moved, not all at once.
        ShadowChoreographer.setPaused(true)
        // What the window does for each of its views when it is shown, and later hidden.
        scanLine.dispatchWindowVisibilityChanged(View.VISIBLE)
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        val before = line.translationY
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        // After a further 600 ms the line must sit more than a fifth of the parent's height below
        // where it was.
        assertTrue(line.translationY > before + scanLine.height / 5)
        assertEquals(View.VISIBLE, line.visibility)

        scanLine.dispatchWindowVisibilityChanged(View.GONE)
        assertEquals(View.INVISIBLE, line.visibility)
    }
}
