/*
 * Shows a modal bottom sheet where the user picks either an emoji or a sticker and gets it back
 * through onPick. On first composition two effects start: one loads smile groups through
 * ChatSmilePack, and one fetches the user's stickers and the shared library stickers in parallel
 * through ChatMediaUpload. The emoji tab flattens the loaded groups, or the built-in table when
 * none arrive, into one grid and passes the tapped character to onPick. The sticker tab groups
 * stickers into packs by pack name and source, sends a "[sticker:<relativePath>]" token and closes
 * the sheet on tap, and offers add and remove buttons that call the server and then reload the
 * user's list. All UI state lives in remembered variables, and the server calls run on the
 * composition's coroutine scope.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatMediaUpload
import ru.bridelio.flowchat.data.ChatSmilePack
import ru.bridelio.flowchat.data.ChatStickerItem
import ru.bridelio.flowchat.data.ChatStickerPackRef
import ru.bridelio.flowchat.data.FlowChatMedia
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Built-in emoji table, built once when the file's top-level properties are initialized; each
 * entry pairs a label with the emoji list produced by codePointsToEmojis. It is read only through
 * fallbackCategories, so it is shown only when the server groups are absent or empty.
 */
private val emojiCategories = listOf(
    EmojiCategory(
        "\u0421\u043c\u0430\u0439\u043b\u044b",
        codePointsToEmojis("\ud83d\ude00\ud83d\ude03\ud83d\ude04\ud83d\ude01\ud83d\ude06\ud83d\ude05\ud83e\udd23\ud83d\ude02\ud83d\ude42\ud83d\ude43\ud83d\ude09\ud83d\ude0a\ud83d\ude07\ud83e\udd70\ud83d\ude0d\ud83e\udd29\ud83d\ude18\ud83d\ude17\ud83d\ude1a\ud83d\ude19\ud83d\ude0b\ud83d\ude1b\ud83d\ude1c\ud83e\udd2a\ud83d\ude1d\ud83e\udd11\ud83e\udd17\ud83e\udd2d\ud83e\udd2b\ud83e\udd14\ud83e\udd10\ud83e\udd28\ud83d\ude10\ud83d\ude11\ud83d\ude36\ud83d\ude0f\ud83d\ude12\ud83d\ude44\ud83d\ude2c\ud83e\udd25\ud83d\ude0c\ud83d\ude14\ud83d\ude2a\ud83e\udd24\ud83d\ude34\ud83d\ude37\ud83e\udd12\ud83e\udd15\ud83e\udd22\ud83e\udd2e\ud83e\udd27\ud83e\udd75\ud83e\udd76\ud83e\udd74\ud83d\ude35\ud83e\udd2f\ud83e\udd20\ud83e\udd73\ud83e\udd78\ud83d\ude0e\ud83e\udd13\ud83e\uddd0\ud83d\ude15\ud83d\ude1f\ud83d\ude41\u2639\ufe0f\ud83d\ude2e\ud83d\ude2f\ud83d\ude32\ud83d\ude33\ud83e\udd7a\ud83d\ude26\ud83d\ude27\ud83d\ude28\ud83d\ude30\ud83d\ude25\ud83d\ude22\ud83d\ude2d\ud83d\ude31\ud83d\ude16\ud83d\ude23\ud83d\ude1e\ud83d\ude13\ud83d\ude29\ud83d\ude2b\ud83e\udd71\ud83d\ude24\ud83d\ude21\ud83d\ude20\ud83e\udd2c\ud83d\ude08\ud83d\udc7f\ud83d\udc80\u2620\ufe0f\ud83d\udca9\ud83e\udd21\ud83d\udc7b"),
    ),
    EmojiCategory(
        "\u0421\u0435\u0440\u0434\u0435\u0447\u043a\u0438",
        codePointsToEmojis("\u2764\ufe0f\ud83e\udde1\ud83d\udc9b\ud83d\udc9a\ud83d\udc99\ud83d\udc9c\ud83d\udda4\ud83e\udd0d\ud83e\udd0e\ud83d\udc94\u2763\ufe0f\ud83d\udc95\ud83d\udc9e\ud83d\udc93\ud83d\udc97\ud83d\udc96\ud83d\udc98\ud83d\udc9d\ud83d\udc9f"),
    ),
    EmojiCategory(
        "\u0420\u0443\u043a\u0438",
        codePointsToEmojis("\ud83d\udc4d\ud83d\udc4e\ud83d\udc4f\ud83d\ude4c\ud83d\udc4c\u270c\ufe0f\ud83e\udd1e\ud83e\udd1f\ud83e\udd18\ud83e\udd19\ud83d\udc48\ud83d\udc49\ud83d\udc46\ud83d\udc47\u270b\ud83e\udd1a\ud83d\udd90\ufe0f\ud83d\udd96\ud83d\udc4b\ud83e\udd1d\ud83d\ude4f\u270a\ud83d\udc4a\ud83e\udd1b\ud83e\udd1c\ud83d\udc50\ud83e\udd32\ud83e\udd33\ud83d\udcaa"),
    ),
    EmojiCategory(
        "\u0416\u0438\u0432\u043e\u0442\u043d\u044b\u0435",
        codePointsToEmojis("\ud83d\udc36\ud83d\udc31\ud83d\udc2d\ud83d\udc39\ud83d\udc30\ud83e\udd8a\ud83d\udc3b\ud83d\udc3c\ud83d\udc28\ud83d\udc2f\ud83e\udd81\ud83d\udc2e\ud83d\udc37\ud83d\udc38\ud83d\udc35\ud83d\ude48\ud83d\ude49\ud83d\ude4a\ud83d\udc14\ud83d\udc27\ud83d\udc26\ud83d\udc24\ud83e\udd86\ud83e\udd85\ud83e\udd89\ud83d\udc3a\ud83d\udc17\ud83d\udc34\ud83e\udd84\ud83d\udc1d\ud83d\udc1b\ud83e\udd8b\ud83d\udc0c\ud83d\udc1e\ud83d\udc22\ud83d\udc0d\ud83d\udc19\ud83e\udd80\ud83d\udc20\ud83d\udc2c\ud83d\udc33"),
    ),
    EmojiCategory(
        "\u0415\u0434\u0430",
        codePointsToEmojis("\ud83c\udf4f\ud83c\udf4e\ud83c\udf4a\ud83c\udf4b\ud83c\udf4c\ud83c\udf49\ud83c\udf47\ud83c\udf53\ud83c\udf52\ud83c\udf51\ud83e\udd6d\ud83c\udf4d\ud83e\udd65\ud83e\udd5d\ud83c\udf45\ud83e\udd51\ud83e\udd66\ud83e\udd55\ud83c\udf3d\ud83c\udf5e\ud83e\uddc0\ud83c\udf54\ud83c\udf5f\ud83c\udf55\ud83c\udf2e\ud83c\udf63\ud83c\udf66\ud83c\udf69\ud83c\udf6a\ud83c\udf82\ud83c\udf6b\ud83c\udf6d\u2615\ud83c\udf75\ud83c\udf7a\ud83c\udf77"),
    ),
    EmojiCategory(
        "\u0410\u043a\u0442\u0438\u0432\u043d\u043e\u0441\u0442\u0438",
        codePointsToEmojis("\u26bd\ud83c\udfc0\ud83c\udfc8\u26be\ud83c\udfbe\ud83c\udfd0\ud83c\udfc9\ud83c\udfb1\ud83c\udfd3\ud83c\udff8\ud83e\udd4a\ud83c\udfae\ud83c\udfb2\ud83c\udfaf\ud83c\udfb3\ud83c\udfb5\ud83c\udfa4\ud83c\udfa7\ud83c\udfb8\ud83d\ude97\u2708\ufe0f\ud83d\ude80\ud83c\udf19\u2b50\u2600\ufe0f\ud83d\udd25\ud83c\udf89\ud83c\udf81\ud83c\udfc6"),
    ),
)

/**
 * Converts the built-in table into the same PickerCategory and PickerItem shape used for server
 * groups; the second PickerItem argument is null here, where server items pass their file. A new
 * list is built on each call, but the caller wraps it in remember keyed on loadedGroups, so it
 * runs again only when that key changes.
 */
private fun fallbackCategories(): List<PickerCategory> =
    emojiCategories.map { c ->
        PickerCategory(c.label, c.emojis.map { PickerItem(it, null) })
    }

// Splits the string into one entry per Unicode code point.
private fun codePointsToEmojis(s: String): List<String> {
    val list = ArrayList<String>()
    var i = 0
    while (i < s.length) {
        // codePointAt reads both halves of a surrogate pair when i points at a high surrogate, so
        // an emoji outside the Basic Multilingual Plane stays intact in one entry instead of being
        // split into two broken chars.
        val codePoint = s.codePointAt(i)
        list.add(String(Character.toChars(codePoint)))
        // charCount returns 2 for a supplementary code point and 1 otherwise; for example a
        // two-char surrogate pair yields one entry and moves i from 0 to 2. Because i always
        // advances by the width just read, the loop ends exactly at s.length.
        i += Character.charCount(codePoint)
    }
    // An empty input skips the loop and returns an empty list.
    return list
}

/**
 * The sheet reports picks through onPick with either a bare emoji string or a
 * "[sticker:<relativePath>]" token, and calls onDismiss itself after a sticker is chosen; the same
 * httpClient feeds both the smile-pack load and the upload client.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatEmojiPickerSheet(
    httpClient: OkHttpClient,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // Index into tabLabels: 0 shows the emoji grid and any other value the sticker list; with two
    // labels only 0 and 1 can be set by the tab row.
    var selectedTab by remember { mutableIntStateOf(0) }
    // Null means the groups have not arrived yet or the server returned none; in both cases the
    // built-in table is used.
    var loadedGroups by remember { mutableStateOf<List<ChatSmilePack.SmileGroup>?>(null) }
    var myStickers by remember { mutableStateOf<List<ChatStickerItem>>(emptyList()) }
    var sharedStickers by remember { mutableStateOf<List<ChatStickerItem>>(emptyList()) }
    // Starts true so the sticker tab shows a spinner, not the empty-state text, until the first
    // fetch has finished.
    var stickerLoading by remember { mutableStateOf(true) }
    // Holds the message of the last failed fetch; it is displayed only in the empty state, when
    // both sticker lists are empty.
    var stickerError by remember { mutableStateOf<String?>(null) }
    // When non-null, the list of stickers shown in the preview dialog at the end of the sheet;
    // setting it back to null closes the dialog.
    var previewStickers by remember { mutableStateOf<List<ChatStickerItem>?>(null) }
    // True while the preview dialog's add request is running; it disables the confirm button so a
    // second tap cannot start another request.
    var addingPreview by remember { mutableStateOf(false) }
    // relativePath of the sticker selected in the preview grid; when it is set, the confirm button
    // sends that sticker instead of adding the pack.
    var selectedPreviewRel by remember { mutableStateOf<String?>(null) }
    var previewTitle by remember { mutableStateOf<String?>(null) }
    var previewSubtitle by remember { mutableStateOf<String?>(null) }
    // Key of the library pack whose add request is running, so only that pack's button swaps its
    // icon for a spinner.
    var addingPackKey by remember { mutableStateOf<String?>(null) }
    // Key of the user's pack whose removal is running; compared with each pack key to show the
    // spinner on the matching close button only.
    var removingPackKey by remember { mutableStateOf<String?>(null) }
    // Coroutines launched from the add and remove buttons run on this scope, so they are cancelled
    // when the sheet leaves the composition.
    val scope = rememberCoroutineScope()
    // Keyed on httpClient: a different client produces a new upload instance, which also restarts
    // the sticker effect below because it uses upload as its key.
    val upload = remember(httpClient) { ChatMediaUpload(httpClient) }

    // Keyed on Unit, so the smile groups are requested once each time the sheet enters the
    // composition.
    LaunchedEffect(Unit) {
        val groups = ChatSmilePack.ensureLoaded(httpClient)
        // An empty result is stored as null so the groups computation below falls back to the
        // built-in table rather than showing an empty grid.
        loadedGroups = groups.ifEmpty { null }
    }

    // Runs on first composition and again whenever upload changes, refetching both sticker lists.
    LaunchedEffect(upload) {
        stickerLoading = true
        // runCatching turns a failure of either request into a stored error message instead of an
        // exception that would end the effect.
        val result = runCatching {
            // coroutineScope makes the two async calls children of this block: if one throws, the
            // other is cancelled and the exception reaches runCatching.
            coroutineScope {
                // Both requests start before either is awaited, so the total wait is roughly the
                // slower of the two rather than their sum.
                val my = async { upload.listMyStickers() }
                val shared = async { upload.listSharedLibraryStickers() }
                my.await() to shared.await()
            }
        }.onFailure { stickerError = it.message ?: it.toString() }.getOrNull()
        // On failure, both lists keep their previous values (empty on first load), and the error
        // is shown.
        if (result != null) {
            // A successful reload clears any message left from an earlier failure.
            stickerError = null
            val (my, shared) = result
            myStickers = my
            sharedStickers = shared
        }
        // Reached on both success and failure, so the spinner always gives way to content or to
        // the empty-state text.
        stickerLoading = false
    }

    // Recomputed only when loadedGroups changes; server items keep their char and file, and a null
    // loadedGroups falls back to the built-in table.
    val groups = remember(loadedGroups) {
        loadedGroups?.map { group ->
            PickerCategory(
                group.label,
                group.items.map { PickerItem(it.char, it.file) },
            )
        } ?: fallbackCategories()
    }

    // The order of these labels defines the tab indexes: the first label is tab 0 (emoji) and the
    // second is tab 1 (stickers).
    val tabLabels = listOf(
        stringResource(R.string.chats_emoji),
        stringResource(R.string.chats_stickers),
    )

    // Read here in composable scope because the remember and groupBy lambdas below are not
    // composable and cannot call stringResource themselves; it titles packs that have neither a
    // name nor a source.
    val stickerPackTitleFallback = stringResource(R.string.chats_sticker_pack)
    val stickersPreviewSubtitleFmt = stringResource(R.string.chats_stickers_preview_subtitle)

    // onDismissRequest fires when the user swipes the sheet down or taps outside it; sticker picks
    // call onDismiss directly as well.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .padding(bottom = 12.dp),
        ) {
            // The tab row scrolls horizontally so longer translated labels cannot overflow the
            // sheet's width.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each label selects its index on tap; the active tab is drawn in the primary
                // color and the others in the muted color.
                tabLabels.forEachIndexed { index, label ->
                    val active = index == selectedTab
                    Text(
                        text = label,
                        modifier = Modifier
                            .clickable { selectedTab = index }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = if (active) FlowChatLightColors.primary else FlowChatLightColors.textMuted,
                        fontSize = 13.sp,
                        fontFamily = interFontFamily,
                    )
                }
            }
            if (selectedTab == 0) {
                // Shows every category in order, one after another, in a single scrolling grid.
                val categoryItems = remember(groups) { groups.flatMap { it.items } }
                // Eight fixed columns inside a fixed 280dp height, scrolling internally; for
                // example 100 emoji fill 13 rows, 12 full rows and a last row of 4.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(8),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(280.dp)
                        .padding(horizontal = 8.dp),
                ) {
                    // A tap passes only the emoji string and does not dismiss, so the sheet stays
                    // open and several emoji can be inserted one after another.
                    items(categoryItems) { item ->
                        Text(
                            text = item.char,
                            modifier = Modifier
                                .clickable { onPick(item.char) }
                                .padding(4.dp)
                                .size(36.dp),
                            fontSize = 22.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            } else {
                // The sticker area grows with its content up to 320dp and scrolls vertically past
                // that height.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    when {
                        // While loading, the spinner replaces the whole sticker area, including
                        // the sections and the empty-state text.
                        stickerLoading -> Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 24.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator()
                        }
                        else -> {
                            // The user's section is drawn only when the list is non-empty; the
                            // library section below is checked on its own.
                            if (myStickers.isNotEmpty()) {
                                Text(
                                    text = stringResource(R.string.chats_stickers_my),
                                    color = FlowChatLightColors.textMuted,
                                    fontSize = 13.sp,
                                    fontFamily = interFontFamily,
                                )
                                // Stickers grouped by "packName|source", each with a display title
                                val myPacks = remember(myStickers, stickerPackTitleFallback) {
                                    // Group key is the trimmed packName and source joined by "|";
                                    // for packName " Cats " and source null the key is "Cats|".
                                    // When both are blank the key would be "|", so the sticker's
                                    // relativePath is used and each such sticker forms its own
                                    // pack. groupBy keeps the order in which keys first appear.
                                    myStickers.groupBy { item ->
                                        "${item.packName?.trim().orEmpty()}|${item.source?.trim().orEmpty()}"
                                            .takeUnless { it == "|" } ?: item.relativePath
                                    }.map { (key, items) ->
                                        val first = items.first()
                                        // Title prefers the packName as stored, untrimmed, then
                                        // the source, then the fallback string; blank values are
                                        // skipped at each step.
                                        val title = first.packName?.takeIf { it.isNotBlank() }
                                            ?: first.source?.takeIf { it.isNotBlank() }
                                            ?: stickerPackTitleFallback
                                        // Each pack becomes key to (title, items), and the key is
                                        // later used to match removingPackKey.
                                        key to (title to items)
                                    }
                                }
                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    // Packs are drawn in the order built above, each with a header
                                    // row and a grid of its stickers.
                                    for ((key, titleAndItems) in myPacks) {
                                        val (title, items) = titleAndItems
                                        // Splits a pack into rows of four; for example 10 stickers
                                        // give rows of 4, 4 and 2, and the last row is
                                        // left-aligned.
                                        val rows = remember(items) { items.chunked(4) }
                                        Column(modifier = Modifier.fillMaxWidth()) {
                                            Row(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .padding(start = 4.dp, end = 4.dp, bottom = 6.dp),
                                                horizontalArrangement = Arrangement.SpaceBetween,
                                                verticalAlignment = Alignment.CenterVertically,
                                            ) {
                                                Text(
                                                    text = title,
                                                    color = FlowChatLightColors.textMuted,
                                                    fontSize = 13.sp,
                                                    fontFamily = interFontFamily,
                                                )
                                                // The close button removes this whole pack from the
                                                // user's collection.
                                                IconButton(
                                                    onClick = {
                                                        scope.launch {
                                                            // Set before the request so the spinner appears on
                                                            // this pack's button while the call runs.
                                                            removingPackKey = key
                                                            // The pack reference is built from the first
                                                            // sticker, since every sticker in a group shares the
                                                            // same trimmed name and source, or the same
                                                            // relativePath when both are blank. Any failure is
                                                            // discarded.
                                                            runCatching { upload.removeStickerPackFromMyCollection(ChatStickerPackRef(items.firstOrNull()?.packName, items.firstOrNull()?.source, items.firstOrNull()?.relativePath)) }
                                                            // The user's list is reloaded whether or not the
                                                            // removal succeeded, and myStickers is replaced only
                                                            // if the reload succeeds, so a failed reload leaves
                                                            // the old list on screen.
                                                            runCatching { upload.listMyStickers() }
                                                                .onSuccess { myStickers = it }
                                                            // Cleared after both calls finish, which restores
                                                            // the close icon.
                                                            removingPackKey = null
                                                        }
                                                    },
                                                    modifier = Modifier.size(24.dp),
                                                ) {
                                                    // Only the pack whose key matches removingPackKey
                                                    // shows the spinner; all other packs keep their
                                                    // close icon.
                                                    if (removingPackKey == key) {
                                                        CircularProgressIndicator(
                                                            modifier = Modifier.size(16.dp),
                                                            strokeWidth = 2.dp,
                                                        )
                                                    } else {
                                                        Icon(
                                                            Icons.Default.Close,
                                                            contentDescription = null,
                                                            tint = FlowChatLightColors.textMuted,
                                                        )
                                                    }
                                                }
                                            }
                                            Column(
                                                modifier = Modifier.fillMaxWidth(),
                                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                            ) {
                                                for (row in rows) {
                                                    Row(
                                                        modifier = Modifier.fillMaxWidth(),
                                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                                    ) {
                                                        for (item in row) {
                                                            // Cells are 74dp with 8dp spacing, so a full row of
                                                            // four is 4 × 74 + 3 × 8 = 320dp wide.
                                                            Box(
                                                                modifier = Modifier
                                                                    .size(74.dp)
                                                                    .clip(RoundedCornerShape(10.dp))
                                                                    .background(Color.Transparent)
                                                                    .clickable {
                                                                        // The sticker is sent as a token of the form
                                                                        // "[sticker:" + relativePath + "]", for example
                                                                        // "[sticker:a/b.webp]", and the sheet is then
                                                                        // closed.
                                                                        onPick("[sticker:" + item.relativePath + "]")
                                                                        onDismiss()
                                                                    },
                                                                contentAlignment = Alignment.Center,
                                                            ) {
                                                                // The 64dp image sits centered inside the 74dp cell,
                                                                // and ContentScale.Fit keeps the whole sticker
                                                                // visible without cropping.
                                                                FlowChatAsyncImage(
                                                                    FlowChatMedia.coilModel(item.url),
                                                                    null,
                                                                    Modifier.size(64.dp),
                                                                    ContentScale.Fit,
                                                                )
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The library section is drawn only when the shared list is non-empty,
                            // after the user's section.
                            if (sharedStickers.isNotEmpty()) {
                                Text(
                                    text = stringResource(R.string.chats_stickers_library),
                                    color = FlowChatLightColors.textMuted,
                                    fontSize = 13.sp,
                                    fontFamily = interFontFamily,
                                )
                                // Uses the same key and title rules as the user's packs but is not
                                // wrapped in remember, so the grouping is recomputed on every
                                // recomposition of this block.
                                val sharedPacks = sharedStickers.groupBy { item ->
                                    "${item.packName?.trim().orEmpty()}|${item.source?.trim().orEmpty()}"
                                        .takeUnless { it == "|" } ?: item.relativePath
                                }.map { (key, items) ->
                                    val first = items.first()
                                    val title = first.packName?.takeIf { it.isNotBlank() }
                                        ?: first.source?.takeIf { it.isNotBlank() }
                                        ?: stickerPackTitleFallback
                                    // StickerPackUi carries the key used for addingPackKey, the
                                    // display title, the source and the pack's stickers.
                                    StickerPackUi(key, title, first.source, items)
                                }
                                Column(modifier = Modifier.fillMaxWidth()) {
                                    for (pack in sharedPacks) {
                                        val items = pack.items
                                        Column(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(vertical = 12.dp),
                                        ) {
                                            Row(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .padding(horizontal = 0.dp),
                                                verticalAlignment = Alignment.CenterVertically,
                                            ) {
                                                // The first sticker acts as the pack's cover; when
                                                // it has no url, an empty 32dp box takes its place
                                                // so the title stays aligned with other packs.
                                                val coverUrl = items.firstOrNull()?.url
                                                if (coverUrl != null) {
                                                    FlowChatAsyncImage(
                                                        FlowChatMedia.coilModel(coverUrl),
                                                        null,
                                                        Modifier
                                                            .size(32.dp)
                                                            .clip(RoundedCornerShape(6.dp)),
                                                        ContentScale.Crop,
                                                    )
                                                } else {
                                                    Box(modifier = Modifier.size(32.dp))
                                                }
                                                // weight(1f) lets the title column take the
                                                // remaining width, which pushes the add button to
                                                // the end of the row.
                                                Column(
                                                    modifier = Modifier
                                                        .weight(1f)
                                                        .padding(start = 8.dp),
                                                ) {
                                                    Text(
                                                        text = pack.title,
                                                        color = FlowChatLightColors.textMuted,
                                                        fontSize = 13.sp,
                                                        fontFamily = interFontFamily,
                                                    )
                                                    // Formats the pack-count resource with the number of
                                                    // stickers in this pack.
                                                    Text(
                                                        text = stringResource(R.string.chats_sticker_pack_count, items.size),
                                                        color = FlowChatLightColors.textMuted,
                                                        fontSize = 12.sp,
                                                    )
                                                }
                                                // The add button copies this pack into the user's
                                                // collection and then reloads the user's list, so
                                                // the pack appears in the section above; the library
                                                // list itself is not refetched.
                                                IconButton(
                                                    onClick = {
                                                        scope.launch {
                                                            addingPackKey = pack.key
                                                            // Built from the pack's first sticker, the same way
                                                            // as the remove request; a failed add is discarded
                                                            // and the reload below runs anyway.
                                                            runCatching { upload.addStickerPackToMyCollection(ChatStickerPackRef(items.firstOrNull()?.packName, items.firstOrNull()?.source, items.firstOrNull()?.relativePath)) }
                                                            runCatching { upload.listMyStickers() }
                                                                .onSuccess { myStickers = it }
                                                            // Cleared after both calls finish, which restores
                                                            // the add icon.
                                                            addingPackKey = null
                                                        }
                                                    },
                                                    modifier = Modifier
                                                        .align(Alignment.CenterVertically)
                                                        .size(32.dp)
                                                        .background(FlowChatLightColors.primary, RoundedCornerShape(8.dp)),
                                                ) {
                                                    // Only the pack whose key matches addingPackKey
                                                    // shows the white spinner on the colored button.
                                                    if (addingPackKey == pack.key) {
                                                        CircularProgressIndicator(
                                                            modifier = Modifier.size(16.dp),
                                                            color = Color.White,
                                                            strokeWidth = 2.dp,
                                                        )
                                                    } else {
                                                        Icon(
                                                            Icons.Default.Add,
                                                            contentDescription = null,
                                                            tint = Color.White,
                                                        )
                                                    }
                                                }
                                            }
                                            Row(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .padding(top = 8.dp),
                                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                            ) {
                                                // A library pack previews at most its first four
                                                // stickers in one row; tapping one sends it directly
                                                // without adding the pack.
                                                for (item in items.take(4)) {
                                                    Box(
                                                        modifier = Modifier
                                                            .size(64.dp)
                                                            .clip(RoundedCornerShape(10.dp))
                                                            .background(Color.Transparent)
                                                            .clickable {
                                                                // Same token format as the user's stickers; the pick
                                                                // is followed by closing the sheet.
                                                                onPick("[sticker:" + item.relativePath + "]")
                                                                onDismiss()
                                                            },
                                                        contentAlignment = Alignment.Center,
                                                    ) {
                                                        FlowChatAsyncImage(
                                                            FlowChatMedia.coilModel(item.url),
                                                            null,
                                                            Modifier.size(48.dp),
                                                            ContentScale.Fit,
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Reached only after loading has finished; with both lists empty it
                            // shows the last fetch error if there is one, otherwise the generic
                            // empty text.
                            if (myStickers.isEmpty() && sharedStickers.isEmpty()) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 24.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        text = stickerError ?: stringResource(R.string.chats_stickers_empty),
                                        color = FlowChatLightColors.textMuted,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // The preview dialog is shown while previewStickers is non-null and draws its grid
            // from that list.
            previewStickers?.let { stickers ->
                AlertDialog(
                    onDismissRequest = { previewStickers = null },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                val rel = selectedPreviewRel
                                if (rel != null) {
                                    // With a sticker selected, confirm sends its token, closes the
                                    // dialog and then dismisses the whole sheet.
                                    onPick("[sticker:$rel]")
                                    previewStickers = null
                                    onDismiss()
                                } else if (!addingPreview) {
                                    // Without a selection, confirm adds the whole previewed pack;
                                    // the flag is set before launching, so taps during the request
                                    // are ignored and the button is disabled.
                                    addingPreview = true
                                    scope.launch {
                                        // The pack reference comes from the first previewed
                                        // sticker; with an empty list all three fields are null.
                                        // Any failure is discarded.
                                        runCatching { upload.addStickerPackToMyCollection(ChatStickerPackRef(stickers.firstOrNull()?.packName, stickers.firstOrNull()?.source, stickers.firstOrNull()?.relativePath)) }
                                        // The user's list is reloaded after the add; as with the
                                        // pack buttons, it is replaced only when the reload
                                        // succeeds.
                                        runCatching { upload.listMyStickers() }
                                            .onSuccess { myStickers = it }
                                        addingPreview = false
                                        // The dialog closes once the calls finish, whether or not
                                        // the add succeeded.
                                        previewStickers = null
                                    }
                                }
                            },
                            enabled = !addingPreview,
                        ) {
                            // Uses the platform's standard OK label; its action depends on whether
                            // a sticker is selected.
                            Text(stringResource(android.R.string.ok))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { previewStickers = null }) {
                            // Cancel only closes the dialog and keeps the sheet open.
                            Text(stringResource(android.R.string.cancel))
                        }
                    },
                    title = {
                        Text(
                            previewTitle.orEmpty(),
                            fontFamily = interFontFamily,
                        )
                    },
                    text = {
                        Column {
                            previewSubtitle?.let { subtitle ->
                                Text(
                                    subtitle,
                                    color = FlowChatLightColors.textMuted,
                                    fontSize = 12.sp,
                                )
                            }
                            // Four columns with a maximum height of 280dp; past that height the
                            // grid scrolls inside the dialog.
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(4),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 280.dp),
                            ) {
                                items(stickers) { sticker ->
                                    val selected = sticker.relativePath == selectedPreviewRel
                                    Box(
                                        modifier = Modifier
                                            .padding(4.dp)
                                            .size(64.dp)
                                            .clip(RoundedCornerShape(10.dp))
                                            .background(
                                                if (selected) FlowChatLightColors.primary.copy(alpha = 0.2f)
                                                else Color.Transparent,
                                            )
                                            .clickable { selectedPreviewRel = sticker.relativePath },
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // ContentScale.Fit keeps each 56dp preview whole inside
                                        // its 64dp highlighted cell.
                                        FlowChatAsyncImage(
                                            FlowChatMedia.coilModel(sticker.url),
                                            null,
                                            Modifier.size(56.dp),
                                            ContentScale.Fit,
                                        )
                                    }
                                }
                            }
                        }
                    },
                )
            }
        }
    }
}
