/*
 * Wraps the scanning screen for the Activity Result API. The ScanConfig input travels as an Intent
 * extra, and the result comes back as the scanned text.
 */
package me.majiajie.barcode.scanning

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import me.majiajie.barcode.scanning.bean.ScanConfig

/**
 * 描述：ActivityResultContracts
 */
class ScanBarcodeContract : ActivityResultContract<ScanConfig, String?>() {

    override fun createIntent(context: Context, input: ScanConfig?): Intent {
        val starter = Intent(context, ScaningActivity::class.java)
        // ScaningActivity reads this extra with a non-null assertion, so a null input is replaced
        // by a default ScanConfig.
        val config = input ?: ScanConfig()
        starter.putExtra(
                ScaningActivity.ARG_CONFIG,
                config)

        return starter
    }

    override fun parseResult(resultCode: Int, intent: Intent?): String? {
        // Any result code other than RESULT_OK yields null, including a cancel.
        return if (resultCode == Activity.RESULT_OK)
            ScaningActivity.getResult(intent)
        else
            null
    }
}
