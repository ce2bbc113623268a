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
