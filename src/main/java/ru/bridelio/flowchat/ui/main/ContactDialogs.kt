/*
 * Shows an edit dialog for a contact's first and last name, keeping both as local Compose state
 * seeded once from the initial values. Every keystroke updates that state, recomposes the dialog
 * and reruns a regex check over both names. A red warning therefore appears as soon as either name
 * holds an emoji-range character and disappears when it is removed. Confirming hands the trimmed
 * names to onSave, while cancel, back or an outside tap all call onDismiss.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
fun ContactRenameDialog(
    initialFirstName: String,
    initialLastName: String,
    onDismiss: () -> Unit,
    onSave: (firstName: String, lastName: String) -> Unit
) {
    // remember has no key, so later changes to initialFirstName or initialLastName do not reset
    // what the user has typed.
    var firstName by remember { mutableStateOf(initialFirstName) }
    var lastName by remember { mutableStateOf(initialLastName) }
    // Computed on each recomposition rather than stored, so it always matches the current field
    // text.
    val hasEmoji = containsEmoji(firstName) || containsEmoji(lastName)

    // Confirm trims only the values it hands over, so "  Ann " is saved as "Ann" while the field
    // still shows the spaces; the emoji warning does not disable it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(firstName.trim(), lastName.trim()) }) {}
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {}
        },
        title = {},
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    text = stringResource(R.string.contact_rename_subtitle),
                    fontFamily = interFontFamily,
                    fontSize = 13.sp
                )
                OutlinedTextField(
                    value = firstName,
                    onValueChange = { firstName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = {},
                    singleLine = true
                )
                OutlinedTextField(
                    value = lastName,
                    onValueChange = { lastName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = {},
                    singleLine = true
                )
                if (hasEmoji) {
                    Text(
                        text = stringResource(R.string.contact_rename_emoji_premium),
                        color = Color(0xFFE64646),
                        fontFamily = interFontFamily
                    )
                }
            }
        }
    )
}

/**
 * True when any character or pair matches anywhere, e.g. "Ann😀" matches the code-point branch
 * while "Ann" finds nothing.
 */
private fun containsEmoji(s: String): Boolean {
    return CONTACT_NAME_EMOJI_RE.containsMatchIn(s)
}

/**
 * Kotlin strings are UTF-16, so emoji above the BMP arrive as surrogate pairs. The regex engine
 * reads each pair as one code point, so the second branch matches code points U+1F000..U+1FBFF.
 * A lone FE0F or 200D also counts as a match.
 */
private val CONTACT_NAME_EMOJI_RE = Regex("[\\u2600-\\u27BF\\u2B00-\\u2BFF\\uFE0F\\u200D\\u3030\\u303D\\u3297\\u3299]|[\\x{1F000}-\\x{1FBFF}]")
