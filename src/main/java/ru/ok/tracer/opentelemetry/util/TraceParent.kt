/*
 * Reads the active span's trace id, span id and flags through reflected OpenTelemetry calls and
 * renders them as a W3C traceparent value. The companion's initializer resolves every method once;
 * captureContext then uses them only while the available flag holds, and any later failure clears
 * that flag so all following calls return null without retrying.
 */
package ru.ok.tracer.opentelemetry.util

import java.lang.reflect.Method

/**
 * Captures the current OpenTelemetry trace context through reflection, so the
 * OpenTelemetry API is only used when it is present at runtime. If it is absent,
 * [captureContext] returns null.
 */
data class TraceParent(
  val traceId: String,
  val spanId: String,
  val traceFlags: String,
) {
  /**
   * Version prefix "00", then the hex ids and flags, for example flags "01" gives
   * "00-<traceId>-<spanId>-01".
   */
  override fun toString(): String = "00-$traceId-$spanId-$traceFlags"

  companion object {
    /**
     * Becomes true only after every lookup in init succeeds, so captureContext never reads an
     * uninitialized lateinit field.
     */
    private var available = false
    private lateinit var current: Method
    private lateinit var getSpanContext: Method
    private lateinit var isValid: Method
    private lateinit var getTraceId: Method
    private lateinit var getSpanId: Method
    private lateinit var getTraceFlags: Method
    private lateinit var asHex: Method

    init {
      try {
        current = Class.forName("io.opentelemetry.api.trace.Span").getDeclaredMethod("current")
        getSpanContext = Class.forName("io.opentelemetry.api.trace.Span").getDeclaredMethod("getSpanContext")
        val scClass = Class.forName("io.opentelemetry.api.trace.SpanContext")
        isValid = scClass.getDeclaredMethod("isValid")
        getTraceId = scClass.getDeclaredMethod("getTraceId")
        getSpanId = scClass.getDeclaredMethod("getSpanId")
        getTraceFlags = scClass.getDeclaredMethod("getTraceFlags")
        asHex = Class.forName("io.opentelemetry.api.trace.TraceFlags").getDeclaredMethod("asHex")
        available = true
      } catch (e: Exception) {
        available = false
      }
    }

    fun captureContext(): TraceParent? {
      if (!available) return null
      try {
        // Span.current is static, hence the null receiver.
        val span = current.invoke(null)
        val spanContext = getSpanContext.invoke(span)
        val valid = isValid.invoke(spanContext) as Boolean
        // An invalid context yields null instead of a TraceParent.
        if (!valid) return null
        return TraceParent(
          traceId = getTraceId.invoke(spanContext) as String,
          spanId = getSpanId.invoke(spanContext) as String,
          traceFlags = asHex.invoke(getTraceFlags.invoke(spanContext)) as String,
        )
      } catch (e: Exception) {
        available = false
        return null
      }
    }
  }
}
