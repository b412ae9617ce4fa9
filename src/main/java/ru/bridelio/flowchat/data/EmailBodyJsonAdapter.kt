/*
 * Converts EmailBody to and from a JSON object whose only field is the string "email", using
 * Moshi; fromJson matches names against a prebuilt options table and toJson writes that single
 * field.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class EmailBodyJsonAdapter(moshi: Moshi) : JsonAdapter<EmailBody>() {
    private val options: JsonReader.Options = JsonReader.Options.of("email")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "email")

    override fun toString(): String = "GeneratedJsonAdapter(EmailBody)"

    override fun fromJson(reader: JsonReader): EmailBody {
        reader.beginObject()

        var email: String? = null

        while (reader.hasNext()) {
            // selectName returns 0 for "email" and -1 for any other name, which is skipped
            // together with its value so unknown keys do not fail parsing.
            when (reader.selectName(options)) {
                // An explicit JSON null here throws, because the property cannot be null; if the
                // key repeats, the last value wins.
                0 -> email = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("email", "email", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If "email" never appeared, email is still null and missingProperty throws instead of
        // building the object.
        return EmailBody(
            email = email ?: throw Util.missingProperty("email", "email", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: EmailBody?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value_.email)
        writer.endObject()
    }
}
