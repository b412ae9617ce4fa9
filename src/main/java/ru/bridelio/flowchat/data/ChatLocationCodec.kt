/*
 * Encodes a latitude/longitude pair as a chat text line: an fclocation: prefix followed by a
 * versioned JSON object.
 */
package ru.bridelio.flowchat.data

import android.util.Base64
import org.json.JSONObject

object ChatLocationCodec {
    fun buildLine(latitude: Double, longitude: Double): String {
        val obj = JSONObject()
            .put("v", 1)
            .put("t", "location")
            .put("lat", latitude)
            .put("lng", longitude)
        // The JSON is encoded as UTF-8 and then Base64 with NO_WRAP, so the result has no line
        // breaks.
        val b64 = Base64.encodeToString(obj.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        return "fclocation:$b64"
    }
}
