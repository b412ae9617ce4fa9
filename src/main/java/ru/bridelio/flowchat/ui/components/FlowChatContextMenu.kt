/*
 * Provides FlowChat-styled menu containers and the rows that fill them. FlowChatDropdownMenu shows
 * content in Material's anchored DropdownMenu, and FlowChatDialogMenu shows the same kind of
 * column centred in a Dialog. Callers describe items as FlowChatMenuEntry values and pass the list
 * to FlowChatMenuEntries, which draws each one through FlowChatMenuRow and decides where dividers
 * go. The caller owns the expanded flag and must set it to false in onDismiss or in an entry's
 * onClick, because nothing here closes a menu by itself.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Width is held between 200 and 280 dp, so short labels still give a usable popup and long ones
 * wrap instead of stretching it.
 */
@Composable
fun FlowChatDropdownMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = modifier.widthIn(min = 200.dp, max = 280.dp),
        shape = RoundedCornerShape(14.dp),
        containerColor = FlowChatLightColors.surface,
        tonalElevation = 0.dp,
        shadowElevation = 10.dp,
    ) {
        // The inner Column adds 4 dp of top and bottom padding around the whole list, not around
        // each row.
        Column(
            modifier = Modifier.padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

/**
 * Dialog has no expanded parameter, so this composable leaves the composition when expanded is
 * false. Removing the early return would keep the dialog open permanently.
 */
@Composable
fun FlowChatDialogMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    if (!expanded) return
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.widthIn(min = 240.dp, max = 320.dp),
            shape = RoundedCornerShape(16.dp),
            color = FlowChatLightColors.surface,
            shadowElevation = 12.dp,
        ) {
            Column(modifier = Modifier.padding(vertical = 4.dp)) {
                content()
            }
        }
    }
}

@Composable
fun FlowChatMenuRow(
    entry: FlowChatMenuEntry,
    withDivider: Boolean = false,
) {
    if (withDivider) {
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = FlowChatLightColors.border.copy(alpha = 0.55f),
        )
    }
    // The same red is used for the icon tint below, so a destructive row's text and icon always
    // match.
    val textColor = if (entry.destructive) Color(0xFFE64646) else FlowChatLightColors.textDark
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = entry.onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null icon the Row has a single child, so spacedBy adds no gap and the text starts
        // at the 16 dp padding.
        entry.icon?.let {
            val iconTint = if (entry.destructive) Color(0xFFE64646) else FlowChatLightColors.primary
            Icon(
                imageVector = it,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = iconTint,
            )
        }
        Text(
            text = entry.label,
            color = textColor,
            fontSize = 15.sp,
            fontFamily = interFontFamily,
        )
    }
}

@Composable
fun FlowChatMenuEntries(entries: List<FlowChatMenuEntry>) {
    // For [Copy, Reply, Delete*, Block*], where * marks destructive, only Delete at index 2 gets a
    // divider. Block follows a destructive entry, and a destructive entry at index 0 has nothing
    // above it to separate from.
    entries.forEachIndexed { index, entry ->
        // A divider separates the first destructive entry from the regular ones above it
        val withDivider = index > 0 && entry.destructive && !entries[index - 1].destructive
        FlowChatMenuRow(entry = entry, withDivider = withDivider)
    }
}

/** A menu row: label, optional icon; destructive entries are red and set apart by a divider. */
data class FlowChatMenuEntry(
    val label: String,
    val icon: ImageVector? = null,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)

/** Material menu item in FlowChat's colours, for [FlowChatDropdownMenu]. */
@Composable
fun FlowChatDropdownMenuItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    /**
     * Only the text and leading-icon colours are overridden. Other colours, such as disabled ones,
     * keep Material's defaults, and a null leadingIcon leaves out the icon slot.
     */
    DropdownMenuItem(
        text = text,
        onClick = onClick,
        leadingIcon = leadingIcon,
        colors = MenuDefaults.itemColors(
            textColor = FlowChatLightColors.textDark,
            leadingIconColor = FlowChatLightColors.textMuted,
        ),
    )
}
