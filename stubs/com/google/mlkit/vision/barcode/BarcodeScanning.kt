/*
 * Stand-in for ML Kit's barcode scanner (com.google.mlkit:barcode-scanning), whose native decoder
 * can't load under Robolectric: it decodes the Y plane of the image with ZXing, in the formats asked
 * for (0: all of them), and answers with a completed Task.
 */
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.Closeable

/** ML Kit's format constants by ZXing's formats. */
private val FORMATS = mapOf(
    BarcodeFormat.CODE_128 to 1, BarcodeFormat.CODE_39 to 2, BarcodeFormat.CODE_93 to 4,
    BarcodeFormat.CODABAR to 8, BarcodeFormat.DATA_MATRIX to 16, BarcodeFormat.EAN_13 to 32,
    BarcodeFormat.EAN_8 to 64, BarcodeFormat.ITF to 128, BarcodeFormat.QR_CODE to 256,
    BarcodeFormat.UPC_A to 512, BarcodeFormat.UPC_E to 1024, BarcodeFormat.PDF_417 to 2048,
    BarcodeFormat.AZTEC to 4096
)

class Barcode(val rawValue: String?, val format: Int, val boundingBox: Rect?)

class BarcodeScannerOptions private constructor(internal val formats: Int) {
    class Builder {
        private var formats = 0

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply {
            formats = moreFormats.fold(format, Int::or)
        }

        fun build() = BarcodeScannerOptions(formats)
    }
}

interface BarcodeScanner : Closeable {
    fun process(image: InputImage): Task<List<Barcode>>
    override fun close()
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = object : BarcodeScanner {
        private val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to
                FORMATS.filterValues { options.formats == 0 || it and options.formats != 0 }.keys)

        override fun process(image: InputImage): Task<List<Barcode>> {
            val media = image.mediaImage
            val y = media.planes[0]
            val data = ByteArray(y.buffer.remaining()).also { y.buffer.duplicate().get(it) }
            val source = PlanarYUVLuminanceSource(data, y.rowStride, media.height, 0, 0, media.width, media.height, false)
            val results = try {
                GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
            } catch (e: NotFoundException) {
                emptyArray()
            }
            // The Task is already complete when it is returned, whereas ML Kit decodes in the
            // background and completes the Task later.
            return Tasks.forResult(results.map { result ->
                val xs = result.resultPoints.map { it.x.toInt() }
                val ys = result.resultPoints.map { it.y.toInt() }
                Barcode(result.text, FORMATS.getValue(result.barcodeFormat),
                    if (xs.isEmpty()) null else Rect(xs.min(), ys.min(), xs.max(), ys.max()))
            })
        }

        // Does nothing, while ML Kit's close releases the scanner's resources.
        override fun close() {}
    }
}
