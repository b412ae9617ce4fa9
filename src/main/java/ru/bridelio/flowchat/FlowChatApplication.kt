/*
 * Sets up process-wide state when the app starts: it publishes the running instance, initialises
 * the legacy profile, lifecycle tracking, the HTTP cache and device name, and clears open
 * plaintext from the media cache. It then starts end-to-end crypto setup on an IO coroutine. It
 * also supplies the tracer modules to enable.
 */
package ru.bridelio.flowchat

import android.app.Application
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.crypto.E2eRuntime
import ru.bridelio.flowchat.data.DveMediaCache
import ru.bridelio.flowchat.data.FlowChatAppState
import ru.bridelio.flowchat.data.FlowChatHttp
import ru.bridelio.flowchat.data.FlowChatLegacyProfile
import ru.ok.tracer.CoreTracerConfiguration
import ru.ok.tracer.HasTracerConfiguration
import ru.ok.tracer.TracerConfiguration
import ru.ok.tracer.crash.report.CrashReportConfiguration
import ru.ok.tracer.disk.usage.DiskUsageConfiguration
import ru.ok.tracer.heap.dumps.HeapDumpConfiguration
import ru.ok.tracer.profiler.sampling.SamplingProfilerConfiguration
import ru.ok.tracer.profiler.systrace.SystraceProfilerConfiguration

class FlowChatApplication: Application(), HasTracerConfiguration {
    override fun onCreate() {
        super.onCreate()
        // The instance is published before the other setup, so get() is already non-null while
        // those calls run.
        instance = this

        FlowChatLegacyProfile.init(this)
        FlowChatAppState.bindProcessLifecycle(this)
        FlowChatAppState.setForeground(false)
        FlowChatHttp.initHttpCache(this)
        FlowChatHttp.deviceName = buildDeviceName()
        DveMediaCache.cleanupOpenPlaintext(this)

        // runCatching swallows any failure from E2eRuntime.ensure, so startup never crashes on it.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runCatching { E2eRuntime.ensure(this@FlowChatApplication) }
        }
    }

    companion object {
        @Volatile private var instance: FlowChatApplication? = null
        fun get(): FlowChatApplication? = instance
    }

    private fun buildDeviceName(): String {
        val manufacturer = Build.MANUFACTURER.trim().replaceFirstChar { ch ->
            if (ch.isLowerCase()) ch.titlecase() else ch.toString()
        }
        val model = Build.MODEL.trim()
        // Example: "samsung" / "SM-G991B" gives "Samsung SM-G991B", while model "Samsung Galaxy"
        // already starts with the manufacturer and is used alone.
        val name = if (
            model.equals(manufacturer, ignoreCase = true) ||
            model.startsWith(manufacturer, ignoreCase = true)
        ) model else "$manufacturer $model"
        // Long names are cut to 128 characters.
        return name.take(128)
    }

    override fun getTracerConfiguration(): MutableList<TracerConfiguration> {
        val res = mutableListOf<TracerConfiguration>()
        res.add(
            CoreTracerConfiguration.Builder()
                .apply { setDebugUpload(false) }
                .build()
        )
        res.add(CrashReportConfiguration.Builder().build())
        res.add(DiskUsageConfiguration.Builder().build())
        // Heap dumps and both profilers are added only when isNougat is false.
        if (!FlowChatLegacyProfile.isNougat) {
            res.add(HeapDumpConfiguration.Builder().build())
            res.add(SamplingProfilerConfiguration.Builder().build())
            res.add(SystraceProfilerConfiguration.Builder().build())
        }
        return res
    }
}
