/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle): the camera device,
 * which can't run under Robolectric. Its frames are the picture files named by the system property
 * camera.pictures (paths joined by the path separator, ':' here). While an owner it is bound to is
 * started, it hands each picture once, in order, to each bound analyzer, and the next one only after
 * the last frame is closed. A new value of the setting is a new camera.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.PictureCamera
import androidx.camera.core.PictureFrame
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File

class ProcessCameraProvider private constructor(private val pictures: Iterator<File>) {

    private val camera = PictureCamera()
    private val bound = mutableListOf<Pair<LifecycleOwner, ImageAnalysis>>()
    private var openFrames = 0

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        useCases.filterIsInstance<ImageAnalysis>().forEach { bound += owner to it }
        // Catches up with the owner's state at once, so a started owner gets its first frame now.
        owner.lifecycle.addObserver(LifecycleEventObserver { source, event ->
            if (event == Lifecycle.Event.ON_DESTROY) bound.removeAll { it.first == source } else feed()
        })
        return camera
    }

    fun unbindAll() = bound.clear()

    private fun feed() {
        if (openFrames > 0) return
        val analyzers = bound.filter { it.first.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
            .mapNotNull { it.second.analyzer }
        if (analyzers.isEmpty() || !pictures.hasNext()) return
        val picture = pictures.next()
        openFrames = analyzers.size
        analyzers.forEach { (executor, analyzer) ->
            executor.execute {
                analyzer.analyze(PictureFrame(picture) {
                    openFrames--
                    feed()
                })
            }
        }
    }

    companion object {
        private var instance: Pair<String, ProcessCameraProvider>? = null

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            val setting = System.getProperty("camera.pictures").orEmpty()
            if (instance?.first != setting) {
                val files = setting.split(File.pathSeparator).filter { it.isNotEmpty() }.map(::File)
                instance = setting to ProcessCameraProvider(files.iterator())
            }
            return Futures.immediateFuture(instance!!.second)
        }
    }
}
