/*
 * Shows the scanning fragment full screen and returns one scanned text to the caller. onCreate
 * attaches the fragment with the config from the launch Intent and keeps its IScanControl for
 * torch toggling and restarts. The fragment reports detections through scanResult, which either
 * resumes scanning or finishes with RESULT_OK and the text under a private key that getResult
 * reads.
 */
package me.majiajie.barcode.scanning

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import me.majiajie.barcode.scanning.bean.Barcode
import me.majiajie.barcode.scanning.bean.ScanConfig

/**
 * 描述：扫码页面
 */
class ScaningActivity : AppCompatActivity(), IScanCallback {

    companion object {
        const val REQUEST_CODE = 6666

        const val ARG_CONFIG = "ARG_CONFIG"

        private const val RESULT_TEXT = "RESULT_TEXT"
        /**
         * 打开扫码页面
         */
        fun startActivityForResult(activity: Activity, config: ScanConfig) {
            val starter = Intent(activity, ScaningActivity::class.java)
            starter.putExtra(
                    ARG_CONFIG,
                    config)
            activity.startActivityForResult(starter, REQUEST_CODE)
        }

        /**
         * 通过[Intent]获取扫码结果
         */
        fun getResult(data: Intent?): String? = data?.getStringExtra(RESULT_TEXT)
    }

    private val mBtnClose by lazy { findViewById<ImageView>(R.id.btn_close) }

    private val mBtnFlash by lazy { findViewById<TextView>(R.id.btn_flash) }

    /**
     * 扫码功能控制
     */
    private lateinit var mScanController: IScanControl

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.barcode_scaning_activity)

        // The config extra must be present, and both launch paths put it. After recreation, the
        // tag lookup returns the existing fragment instead of adding a second one.
        mScanController = ScaningFragment.attachToActivity(
                R.id.fragment,
                supportFragmentManager,
                intent.getParcelableExtra(ARG_CONFIG)!!)

        mBtnClose.setOnClickListener { finish() }

        mBtnFlash.setOnClickListener {
            // The button's selected state is the torch state: it is toggled first, then passed on.
            mBtnFlash.isSelected = !mBtnFlash.isSelected
            mScanController.enableTorch(mBtnFlash.isSelected)
        }
    }

    /**
     * 扫码结果
     */
    override fun scanResult(barcodes: List<Barcode>) {

        val code = barcodes.firstOrNull()?.text

        // If the list is empty, or the first barcode's text is null or empty, startScan is called
        // again. Otherwise only the first barcode's text is returned.
        if (code.isNullOrEmpty()) {
            mScanController.startScan()
        } else {

            val intent = Intent()
            intent.putExtra(RESULT_TEXT, code)

            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

}
