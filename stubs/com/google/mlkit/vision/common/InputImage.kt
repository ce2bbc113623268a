/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), beside the ZXing barcode scanner
 * in stubs/com/google/mlkit/vision/barcode. Frames here come upright, so the rotation is not applied.
 */
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(internal val mediaImage: Image) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image)
    }
}
