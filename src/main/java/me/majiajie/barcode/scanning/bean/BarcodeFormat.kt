/*
 * Maps ML Kit's integer barcode format constants to an enum used both to configure scanning and to
 * label results.
 */
package me.majiajie.barcode.scanning.bean

import com.google.mlkit.vision.barcode.Barcode

/**
 * 条形码枚举
 * Barcode enumeration
 */
enum class BarcodeFormat(val n: Int) {
    CODE_128(Barcode.FORMAT_CODE_128),
    CODE_39(Barcode.FORMAT_CODE_39),
    CODE_93(Barcode.FORMAT_CODE_93),
    CODABAR(Barcode.FORMAT_CODABAR),
    EAN_13(Barcode.FORMAT_EAN_13),
    EAN_8(Barcode.FORMAT_EAN_8),
    ITF(Barcode.FORMAT_ITF),
    UPC_A(Barcode.FORMAT_UPC_A),
    UPC_E(Barcode.FORMAT_UPC_E),

    DATA_MATRIX(Barcode.FORMAT_DATA_MATRIX),
    QR_CODE(Barcode.FORMAT_QR_CODE),
    PDF417(Barcode.FORMAT_PDF417),
    AZTEC(Barcode.FORMAT_AZTEC);

    companion object {
        fun findByN(n: Int): BarcodeFormat? {
            // Linear search over the 13 entries; a code with no matching entry, such as ML Kit's
            // all-formats value, gives null instead of throwing.
            return values().firstOrNull { it.n == n }
        }
    }
}
