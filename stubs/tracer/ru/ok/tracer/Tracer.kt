// Stand-in for the crash-report and profiling SDK (ru.ok.tracer), which no registry serves here.
// The service itself is not rebuilt: these are only the types FlowChatApplication names, each a
// plain configuration value that nothing uploads.
package ru.ok.tracer

/** One feature's settings, handed to the SDK by the application. */
interface TracerConfiguration

/** Implemented by the Application class; the SDK reads its list at start-up. */
interface HasTracerConfiguration {
    fun getTracerConfiguration(): List<TracerConfiguration>
}

class CoreTracerConfiguration private constructor(val debugUpload: Boolean) : TracerConfiguration {
    class Builder {
        private var debugUpload = false
        fun setDebugUpload(value: Boolean): Builder = apply { debugUpload = value }
        fun build() = CoreTracerConfiguration(debugUpload)
    }
}
