/*
 * Stand-in for CameraX's core (androidx.camera:camera-core): under Robolectric there is no camera.
 * Only the members this library calls. Its frames come from ProcessCameraProvider, the camera stand-in.
 */
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import android.util.Log
import android.util.Size
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import javax.imageio.ImageIO

interface Camera {
    val cameraControl: CameraControl
}

interface CameraControl {
    fun enableTorch(torch: Boolean): ListenableFuture<*>
}

/** The one camera of the stand-in: its torch is logged. */
internal class PictureCamera : Camera, CameraControl {
    override val cameraControl: CameraControl get() = this
    /**
     * Only logs and returns an already completed future, whereas CameraX's enableTorch switches
     * the camera's torch.
     */
    override fun enableTorch(torch: Boolean): ListenableFuture<*> {
        Log.i("CameraStub", "torch " + if (torch) "on" else "off")
        return Futures.immediateVoidFuture()
    }
}

class CameraSelector private constructor() {
    class Builder {
        /**
         * Ignores the lens facing, unlike CameraX, whose selector filters the available cameras by
         * it.
         */
        fun requireLensFacing(lensFacing: Int) = this
        fun build() = CameraSelector()
    }

    companion object {
        const val LENS_FACING_BACK = 1
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    internal var analyzer: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    class Builder {
        /**
         * Both setters ignore their argument, while CameraX applies the target resolution and the
         * backpressure strategy to the analysis.
         */
        fun setTargetResolution(resolution: Size) = this
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    override fun close()
}

/** A picture file as a camera frame: a YUV_420_888 image with the picture's luminance in its Y plane. */
internal class PictureFrame(file: File, private val onClose: () -> Unit) : ImageProxy, ImageInfo {
    override val rotationDegrees = 0
    override val imageInfo: ImageInfo get() = this
    override val image: Image

    init {
        val picture = ImageIO.read(file) ?: throw IllegalArgumentException("not a picture: $file")
        val w = picture.width
        val h = picture.height
        val y = ByteBuffer.allocate(w * h)
        for (row in 0 until h) for (col in 0 until w) {
            val rgb = picture.getRGB(col, row)
            y.put((((rgb shr 16 and 0xff) + 2 * (rgb shr 8 and 0xff) + (rgb and 0xff)) / 4).toByte())
        }
        val chroma = ByteArray((w + 1) / 2 * ((h + 1) / 2)) { 128.toByte() }
        val planes = arrayOf(plane(y.rewind() as ByteBuffer, w), plane(ByteBuffer.wrap(chroma), (w + 1) / 2),
            plane(ByteBuffer.wrap(chroma.clone()), (w + 1) / 2))
        image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = w
            override fun getHeight() = h
            override fun getTimestamp() = file.lastModified()
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = planes
            override fun close() {}
        }
    }

    private fun plane(buffer: ByteBuffer, rowStride: Int) = object : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer() = buffer
    }

    override fun close() = onClose()
}
