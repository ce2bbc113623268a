package me.majiajie.barcode.scanning.bean

/**
 * 条形码枚举
 * Barcode enumeration
 */
enum class BarcodeFormat(val n: Int) {
    /**
     * n must equal the ML Kit format constant, since it is sent to the scanner and matched back.
     */
    CODE_128(1),
    CODE_39(2),
    CODE_93(4),
    CODABAR(8),
    EAN_13(32),
    EAN_8(64),
    ITF(128),
    UPC_A(512),
    UPC_E(1024),

    DATA_MATRIX(16),
    QR_CODE(256),
    PDF417(2048),
    AZTEC(4096);

    companion object {
        fun findByN(n: Int): BarcodeFormat? {
            return values().firstOrNull { it.n == n }
        }
    }
}
