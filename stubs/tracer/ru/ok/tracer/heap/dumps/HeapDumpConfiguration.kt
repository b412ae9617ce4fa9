// Stand-in (see ru/ok/tracer/Tracer.kt): a feature configuration FlowChatApplication registers.
package ru.ok.tracer.heap.dumps

import ru.ok.tracer.TracerConfiguration

class HeapDumpConfiguration private constructor() : TracerConfiguration {
    class Builder { fun build() = HeapDumpConfiguration() }
}
