/*
 * Holds user-entered SOCKS proxy settings and derives trimmed, range-checked values from them for
 * display, a comparison key and a java.net.Proxy; the proxy counts as configured only when enabled
 * with a non-blank host.
 */
package ru.bridelio.flowchat.data

import java.net.InetSocketAddress
import java.net.Proxy

data class ProxySettings(
    val enabled: Boolean = false,
    val host: String = "",
    val port: Int = DEFAULT_PORT,
    val username: String = "",
    val password: String = ""
) {
    companion object {
        const val DEFAULT_PORT: Int = 1080
        val Disabled: ProxySettings = ProxySettings()
    }

    fun normalizedHost(): String = host.trim()

    /**
     * Out-of-range ports are clamped, so 0 becomes 1 and 70000 becomes 65535.
     */
    fun normalizedPort(): Int = port.coerceIn(1, 65535)

    fun isConfigured(): Boolean = enabled && normalizedHost().isNotEmpty()

    /**
     * The password is not part of the key; fields are joined with "|", as in
     * "true|host|1080|user".
     */
    fun cacheKey(): String {
        return listOf(
            enabled,
            normalizedHost(),
            normalizedPort(),
            username.trim()
        ).joinToString(separator = "|")
    }

    fun summaryLabel(): String {
        if (!enabled) return "off"
        if (!isConfigured()) return "invalid"
        return "${normalizedHost()}:${normalizedPort()}"
    }

    fun toJavaProxy(): Proxy? {
        if (!isConfigured()) return null
        return Proxy(
            Proxy.Type.SOCKS,
            InetSocketAddress(normalizedHost(), normalizedPort())
        )
    }
}
