// Stand-in (see FlowChatStubServer.kt): profile_by_username.php?u=<name>, which resolves profile
// links (?u=@name), group invite links (?group=CODE) and @mention taps as
// FeedRepository.resolveProfileByUsername reads them: a username of a user (kind user, or bot for
// the users in [bots]) with its user_hash and is_self, else a group or channel by its invite code
// (kind group, chat_hash, name, is_channel), else error not_found.
package ru.bridelio.flowchat.stub

import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

class StubProfileLinks(private val backend: FlowChatStubServer) {
    /** The user hashes that are bots. */
    val bots: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun profileByUsername(call: StubHttp.Call): MockResponse {
        val name = call.query("u").orEmpty().trim().removePrefix("@")
        if (name.isEmpty()) return StubHttp.refuse("not_found")
        backend.http.account.usernames.entries.firstOrNull { it.value.equals(name, ignoreCase = true) }?.let { (hash, _) ->
            return StubHttp.reply(
                StubHttp.ok().put("kind", if (hash in bots) "bot" else "user").put("user_hash", hash).put("is_self", hash == call.user.hash),
            )
        }
        val room = backend.socket.rooms.rooms.values.firstOrNull { it.isGroup && it.inviteCode.equals(name, ignoreCase = true) }
            ?: return StubHttp.refuse("not_found")
        return StubHttp.reply(
            StubHttp.ok().put("kind", "group").put("chat_hash", room.hash).put("name", room.name).put("is_channel", room.kind == "channel"),
        )
    }
}
