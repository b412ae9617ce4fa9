// Stand-in (see ru/ok/tracer/Tracer.kt): a feature configuration FlowChatApplication registers.
package ru.ok.tracer.crash.report

import ru.ok.tracer.TracerConfiguration

class CrashReportConfiguration private constructor() : TracerConfiguration {
    class Builder { fun build() = CrashReportConfiguration() }
}
