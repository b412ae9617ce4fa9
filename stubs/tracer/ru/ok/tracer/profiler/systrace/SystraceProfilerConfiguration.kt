// Stand-in (see ru/ok/tracer/Tracer.kt): a feature configuration FlowChatApplication registers.
package ru.ok.tracer.profiler.systrace

import ru.ok.tracer.TracerConfiguration

class SystraceProfilerConfiguration private constructor() : TracerConfiguration {
    class Builder { fun build() = SystraceProfilerConfiguration() }
}
