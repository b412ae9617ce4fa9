/*
 * Draws one tappable row with a swap icon and the transfer-ownership label, both in the theme's
 * primary color. A tap calls the supplied callback directly, and no state is held here.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

internal class TransferOwnershipItem(private val onTransferOwnershipClick: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Modifier order matters here. The 20dp top padding sits outside the clip and the click
        // area, so that gap is not tappable. The clip rounds the ripple to 12dp corners. The inner
        // 12dp by 14dp padding comes after clickable, so the whole padded area responds to taps.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 20.dp).clip(shape = RoundedCornerShape(12.dp)).clickable(onClick = onTransferOwnershipClick).padding(horizontal = 12.dp, vertical = 14.dp),
           horizontalArrangement = Arrangement.spacedBy(space = 10.dp),
           verticalAlignment = Alignment.CenterVertically,
           content = {
               Icon(
                   imageVector = Icons.Outlined.SwapHoriz,
                   contentDescription = null,
                   tint = FlowChatLightColors.primary
               )
               Text(
                   text = stringResource(R.string.group_admins_transfer_ownership),
                   color = FlowChatLightColors.primary,
                   fontFamily = interFontFamily,
                   fontWeight = FontWeight.Medium
               ) })
    }
}
