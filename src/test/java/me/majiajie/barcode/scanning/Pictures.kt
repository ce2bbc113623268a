package me.majiajie.barcode.scanning

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.junit.rules.TemporaryFolder
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Camera pictures drawn with ZXing's writer (null: one without a code), set as the camera stand-in's input. */
fun cameraPictures(folder: TemporaryFolder, vararg codes: Pair<BarcodeFormat, String>?): List<File> {
    val files = codes.map { code ->
        val matrix = code?.let { MultiFormatWriter().encode(it.second, it.first, 400, 300) }
        val picture = BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)
        // A null code leaves matrix null, so every pixel comes out white.
        for (x in 0 until 400) for (y in 0 until 300) picture.setRGB(x, y, if (matrix?.get(x, y) == true) 0 else 0xffffff)
        folder.newFile().also { ImageIO.write(picture, "png", it) }
    }
    // The property is set only after every file is written, so pictures must be drawn before the
    // page or host that scans them is started.
    System.setProperty("camera.pictures", files.joinToString(File.pathSeparator))
    return files
}
