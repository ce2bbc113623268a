package me.majiajie.barcode.scanning

/**
 * 描述：扫码功能控制接口
 */
interface IScanControl {

    /**
     * 开始扫码
     */
    fun startScan()

    /**
     * 终止扫码
     */
    fun stopScan()

    /**
     * 开启手电筒
     */
    fun enableTorch(enable:Boolean)
}
