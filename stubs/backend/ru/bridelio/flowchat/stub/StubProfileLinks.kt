// Stand-in (see FlowChatStubServer.kt): profile_by_username.php?u=<name>, which resolves profile
// links (?u=@name), group invite links (?group=CODE) and @mention taps as
// FeedRepository.resolveProfileByUsername reads them: a username of a user (kind user) or of a bot
// made in Settings > Bots (StubSettings, kind bot) with its user_hash and is_self, else a group or
// channel by its invite code (kind group, chat_hash, name, is_channel), else error not_found.
package ru.bridelio.flowchat.stub

import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

class StubProfileLinks(private val backend: FlowChatStubServer) {
    fun profileByUsername(call: StubHttp.Call): MockResponse {
        val name = call.query("u").orEmpty().trim().removePrefix("@")
        if (name.isEmpty()) return StubHttp.refuse("not_found")
        backend.http.account.usernames.entries.firstOrNull { it.value.equals(name, ignoreCase = true) }?.let { (hash, _) ->
            return StubHttp.reply(
                StubHttp.ok().put("kind", "user").put("user_hash", hash).put("is_self", hash == call.user.hash),
            )
        }
        backend.http.settings.bots.values.firstOrNull { it.username.equals(name, ignoreCase = true) }?.let { bot ->
            return StubHttp.reply(StubHttp.ok().put("kind", "bot").put("user_hash", bot.userHash).put("is_self", false))
        }
        val room = backend.socket.rooms.rooms.values.firstOrNull { it.isGroup && it.inviteCode.equals(name, ignoreCase = true) }
            ?: return StubHttp.refuse("not_found")
        return StubHttp.reply(
            StubHttp.ok().put("kind", "group").put("chat_hash", room.hash).put("name", room.name).put("is_channel", room.kind == "channel"),
        )
    }
}
