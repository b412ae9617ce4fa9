/*
 * Supplies fixed credentials to java.net.Authenticator for SOCKS proxies. It declines by returning
 * null when the username is blank or when the requesting protocol, compared in upper case, is
 * neither SOCKS nor SOCKS5.
 */
package ru.bridelio.flowchat.data

import java.net.Authenticator
import java.net.PasswordAuthentication

class FlowChatSocksAuthenticator(
    private val username: String,
    private val password: String,
) : Authenticator() {
    override fun getPasswordAuthentication(): PasswordAuthentication? {
        if (username.isBlank()) return null
        val protocol = requestingProtocol?.uppercase().orEmpty()
        if (protocol != "SOCKS5" && protocol != "SOCKS") return null
        return PasswordAuthentication(username, password.toCharArray())
    }
}
