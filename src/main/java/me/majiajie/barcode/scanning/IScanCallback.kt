package me.majiajie.barcode.scanning

import me.majiajie.barcode.scanning.bean.Barcode

/**
 * 描述：扫码结果回调
 */
interface IScanCallback {
    /**
     * 扫码结果
     */
    fun scanResult(barcodes: List<Barcode>)
}
