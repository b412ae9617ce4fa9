// Stand-in (see ru/ok/tracer/Tracer.kt): a feature configuration FlowChatApplication registers.
package ru.ok.tracer.disk.usage

import ru.ok.tracer.TracerConfiguration

class DiskUsageConfiguration private constructor() : TracerConfiguration {
    class Builder { fun build() = DiskUsageConfiguration() }
}
