package me.majiajie.barcode.scanning.bean

import android.os.Parcelable
import android.util.Size

import kotlinx.parcelize.Parcelize

/**
 * 扫描配置项
 * Scan config
 * @param formats 指定要扫描的条形码类型 Specify the barcode type to scan
 * @param resolution 扫描分辨率 Scan resolution
 */
@Parcelize
data class ScanConfig(
    val formats: List<BarcodeFormat> = listOf(
        BarcodeFormat.CODE_128,
        BarcodeFormat.QR_CODE,
    ),
    val resolution: Size = Size(1280, 720)
) : Parcelable
