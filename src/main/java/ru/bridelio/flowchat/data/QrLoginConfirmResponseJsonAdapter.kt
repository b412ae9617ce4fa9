/*
 * Converts `QrLoginConfirmResponse` to and from JSON with Moshi. `fromJson` starts from the same
 * defaults as the data class and walks the object's keys. It matches each key against `options` by
 * index and fills the three locals, then builds the object once the reader leaves the object.
 * `toJson` writes all three names in a fixed order.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Reads and writes QrLoginConfirmResponse; an absent "ok" keeps its default false, an explicit
 * null "ok" is rejected.
 */
class QrLoginConfirmResponseJsonAdapter(moshi: Moshi) : JsonAdapter<QrLoginConfirmResponse>() {
    /** Index order matches the when branches in fromJson: 0 ok, 1 error, 2 message. */
    private val options: JsonReader.Options = JsonReader.Options.of("ok", "error", "message")

    /**
     * Can yield null for a JSON null, which `fromJson` turns into an error for "ok".
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "ok")

    /**
     * One adapter serves both "error" and "message".
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "error")

    override fun toString(): String = "GeneratedJsonAdapter(QrLoginConfirmResponse)"

    override fun fromJson(reader: JsonReader): QrLoginConfirmResponse {
        // These starting values match the data class defaults, so absent keys give the same result
        // as the Kotlin constructor.
        var ok = false
        var error: String? = null
        var message: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit `"ok": null` throws through `Util.unexpectedNull`, where an absent
                // key would have kept false.
                0 -> ok = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ok", "ok", reader)
                1 -> error = nullableStringAdapter.fromJson(reader)
                2 -> message = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown keys are skipped, so extra server fields do not fail parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return QrLoginConfirmResponse(ok = ok, error = error, message = message)
    }

    override fun toJson(writer: JsonWriter, value_: QrLoginConfirmResponse?) {
        if (value_ == null) {
            // Writes non-null values only; a nullable value has to go through `nullSafe()`.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ok")
        booleanAdapter.toJson(writer, value_.ok)
        writer.name("error")
        nullableStringAdapter.toJson(writer, value_.error)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
