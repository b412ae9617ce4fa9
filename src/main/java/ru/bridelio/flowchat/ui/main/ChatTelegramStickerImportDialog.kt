/*
 * Shows a dialog with a single line field for a sticker pack link and gives the raw text to the
 * caller on confirm. The typed text lives in remembered state inside the dialog, so it starts
 * empty whenever the dialog enters composition.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import ru.bridelio.flowchat.R

/**
 * The attach sheet's "Telegram stickers" row opens this: a pack link, handed to [onImport]
 * ([ImportTelegramStickerPackAction]) as typed, which checks it; the dialog closes on import.
 */
@Composable
fun ChatTelegramStickerImportDialog(
    onDismiss: () -> Unit,
    onImport: (String) -> Unit,
) {
    // remember keeps the text across recompositions; it is dropped once the dialog leaves
    // composition.
    val url = remember { mutableStateOf("") }
    // Confirm calls onDismiss first and then onImport with the text as typed, which may be empty
    // or untrimmed. Cancel and taps outside the dialog only dismiss it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.chats_attach_telegram_stickers_title)) },
        text = {
            OutlinedTextField(
                value = url.value,
                onValueChange = { url.value = it },
                label = { Text(stringResource(R.string.chats_attach_telegram_stickers_label)) },
                placeholder = { Text(stringResource(R.string.chats_attach_telegram_stickers_url_hint)) },
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                onImport(url.value)
            }) { Text(stringResource(R.string.chats_attach_telegram_stickers_import)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.feed_cancel)) }
        },
    )
}
