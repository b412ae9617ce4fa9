// Stand-in (see ru/ok/tracer/Tracer.kt): a feature configuration FlowChatApplication registers.
package ru.ok.tracer.profiler.sampling

import ru.ok.tracer.TracerConfiguration

class SamplingProfilerConfiguration private constructor() : TracerConfiguration {
    class Builder { fun build() = SamplingProfilerConfiguration() }
}
