/*
 * Defines the library's scan result and converts ML Kit barcodes into it, dropping any whose raw
 * value is null or empty and giving a null format when the code matches no BarcodeFormat.
 */
package me.majiajie.barcode.scanning.bean

import android.graphics.Rect

/**
 * 扫描结果
 * Barcode scanning result
 */
data class Barcode(
    val text: String,
    val format: BarcodeFormat?,
    val boundingBox: Rect?
)

fun List<com.google.mlkit.vision.barcode.Barcode>.toResult() = this.mapNotNull {
    val text = it.rawValue
    if (text.isNullOrEmpty()) {
        null
    } else {
        Barcode(
            text = text,
            format = BarcodeFormat.findByN(it.format),
            boundingBox = it.boundingBox
        )
    }
}
