package me.majiajie.barcode.scanning.helper

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A simple wrapper around an [Executor] that will silently not execute any submitted tasks
 * once [shutdown] has been called.
 *
 *
 * Intended for use with tasks that reference Android [androidx.lifecycle.LifecycleOwner]'s
 * where calls might occur after the owner has been destroyed.
 */
class ScopedExecutor(private val executor: Executor) : Executor {
    /**
     * Read from executor threads, hence atomic; once set it is never reset.
     */
    private val shutdown = AtomicBoolean()

    override fun execute(command: Runnable) {
        // Return early if this object has been shutdown.
        if (shutdown.get()) {
            return
        }

        executor.execute {
            // Check again in case it has been shutdown in the mean time.
            if (shutdown.get()) {
                return@execute
            }
            command.run()
        }
    }

    /** After this method is called, no runnables that have been submitted will be executed.  */
    fun shutdown() {
        // A task that is already running is not interrupted.
        shutdown.set(true)
    }
}
