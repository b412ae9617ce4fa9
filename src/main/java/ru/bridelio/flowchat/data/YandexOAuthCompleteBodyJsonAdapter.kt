/*
 * Converts the OAuth completion request between JSON and YandexOAuthCompleteBody. code and
 * redirect_uri are required, and a missing one fails with a missing-property error; only mode is
 * optional. fromJson tracks whether mode appeared through one mask bit. It then picks either the
 * primary constructor or a cached reflective one that fills in mode's default. toJson always
 * writes all three keys.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class YandexOAuthCompleteBodyJsonAdapter(moshi: Moshi) : JsonAdapter<YandexOAuthCompleteBody>() {
  private val options: JsonReader.Options = JsonReader.Options.of("code", "redirect_uri", "mode")

  /**
   * One String adapter serves all three fields because they share a type and carry no qualifiers.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "code")

  @Volatile
  private var constructorRef: Constructor<YandexOAuthCompleteBody>? = null

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("YandexOAuthCompleteBody").append(')') }

  override fun fromJson(reader: JsonReader): YandexOAuthCompleteBody {
    var _reader = reader
    // A cleared bit marks a defaulted property that was read from the JSON.
    var _flag_0 = -1
    _reader.beginObject()
    var code: String? = null
    var redirectUri: String? = null
    var mode: String? = null
    while (_reader.hasNext()) {
      when (_reader.selectName(options)) {
        0 -> {
          // code was declared non-null but is missing a default value, read it as nullable and
            // check for null.
          code = stringAdapter.fromJson(_reader) ?:
              throw Util.unexpectedNull("code", "code", _reader)
        }
        1 -> {
          // redirectUri was declared non-null but is missing a default value, read it as
            // nullable and check for null.
          redirectUri = stringAdapter.fromJson(_reader) ?:
              throw Util.unexpectedNull("redirectUri", "redirect_uri", _reader)
        }
        2 -> {
          // mode may be left out, but an explicit null still throws, just as it does for code.
          mode = stringAdapter.fromJson(_reader) ?:
              throw Util.unexpectedNull("mode", "mode", _reader)
          _flag_0 = _flag_0 and 0b100.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          _reader.skipName()
          _reader.skipValue()
        }
      }
    }
    _reader.endObject()
    // Only bit 2 is ever cleared, so the mask equals 0b100.inv() exactly when "mode" was read;
    // e.g. {"code":"c","redirect_uri":"r"} keeps _flag_0 at -1 and falls to the else branch.
    return if (_flag_0 == 0b100.inv()) {
      YandexOAuthCompleteBody(
        code = code ?: throw Util.missingProperty("code", "code", _reader),
        redirectUri = redirectUri ?: throw Util.missingProperty("redirectUri", "redirect_uri",
            _reader),
        mode = mode as String
      )
    } else {
      val localConstructor = this.constructorRef
          ?: YandexOAuthCompleteBody::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, String::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // mode is null here with bit 2 set, so the constructor substitutes "login". Bits 0 and 1
      // also stay set, but those parameters have no defaults, so code and redirectUri pass through
      // as read.
      localConstructor.newInstance(
        code ?: throw Util.missingProperty("code", "code", _reader),
        redirectUri ?: throw Util.missingProperty("redirectUri", "redirect_uri", _reader),
        mode,
        _flag_0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: YandexOAuthCompleteBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    stringAdapter.toJson(writer, value_.code)
    writer.name("redirect_uri")
    stringAdapter.toJson(writer, value_.redirectUri)
    writer.name("mode")
    stringAdapter.toJson(writer, value_.mode)
    writer.endObject()
  }
}
