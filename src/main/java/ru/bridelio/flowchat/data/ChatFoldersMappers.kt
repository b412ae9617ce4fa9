/*
 * Turns a JSON object holding folders and items arrays into a ChatFoldersState, skipping malformed
 * entries instead of failing.
 */
package ru.bridelio.flowchat.data

import org.json.JSONArray
import org.json.JSONObject

object ChatFoldersMappers {
    fun parse(data: JSONObject): ChatFoldersState {
        // Missing arrays count as empty, so an empty object yields a state with no folders and no
        // items.
        val folders = data.optJSONArray("folders") ?: JSONArray()
        val items = data.optJSONArray("items") ?: JSONArray()
        val folderList = buildList {
            for (i in 0 until folders.length()) {
                val f = folders.optJSONObject(i) ?: continue
                val id = f.optInt("id", 0)
                // Entries without a positive id are dropped, and a blank name becomes the default
                // folder name.
                if (id <= 0) continue
                add(
                    ChatFolderUi(
                        id = id,
                        name = f.optString("name").trim().ifBlank { "Папка" },
                        sortOrder = f.optInt("sort_order", 0),
                    ),
                )
            }
        }
        val itemList = buildList {
            for (i in 0 until items.length()) {
                val row = items.optJSONObject(i) ?: continue
                val fid = row.optInt("folder_id", 0)
                val h = row.optString("chat_hash").trim()
                // A row needs a positive folder_id and a non-blank chat_hash; rows pointing at
                // folders absent from folderList are still kept.
                if (fid <= 0 || h.isEmpty()) continue
                add(ChatFolderItemUi(folderId = fid, chatHash = h))
            }
        }
        // Both lists keep the input order; nothing here sorts by sortOrder.
        return ChatFoldersState(folders = folderList, items = itemList)
    }
}
