/*
 * Draws an animated scan-line overlay. It inflates a layout that holds the line and, while the
 * window is visible, sweeps the line from just above the top edge down to the bottom edge every 2
 * seconds, repeating indefinitely. Window visibility changes start and stop the sweep, and
 * stopping hides the line and drops the animator.
 */
package me.majiajie.barcode.scanning.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import me.majiajie.barcode.scanning.R
import kotlin.math.abs

/**
 * 简易的移动的扫码线
 */
class SimpleScanLine @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    init {
        LayoutInflater.from(context).inflate(R.layout.barcode_scaning_line, this)
    }

    private val mLayoutLine: LinearLayout by lazy { findViewById(R.id.layout_line) }
    private var mAnim: ValueAnimator? = null

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == View.VISIBLE) {
            start()
        } else {
            stop()
        }
    }

    private fun start() {
        // Any running animator is cancelled first, so a restart never leaves two animators moving
        // the line.
        stop()

        val anim = ValueAnimator.ofFloat(0f, 1f)
        anim.duration = 2000
        anim.repeatCount = ValueAnimator.INFINITE

        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {}

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {
                // The line becomes visible only when the animation starts, because stop leaves it
                // invisible.
                mLayoutLine.visibility = VISIBLE
            }
        })

        anim.addUpdateListener { animator: ValueAnimator ->
            val startY = -mLayoutLine.height.toFloat()
            val translationLength = abs(startY) + height
            mLayoutLine.translationY = startY + (animator.animatedValue as Float) * (translationLength)
        }

        anim.start()
        mAnim = anim
    }

    private fun stop() {
        mLayoutLine.visibility = INVISIBLE
        // Removing the update listeners means the cancelled animator no longer moves the line.
        mAnim?.removeAllUpdateListeners()
        mAnim?.cancel()
        mAnim = null

    }

}
