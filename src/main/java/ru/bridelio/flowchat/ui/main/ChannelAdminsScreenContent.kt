/*
 * Draws the ownership-transfer picker from a list of admins and a shared state holder for the
 * chosen target. With no admins it shows a muted hint; otherwise it builds a LazyColumn content
 * block that declares one keyed row per admin. Each row runs ChannelAdminsTransferItemContent,
 * which writes the picked admin into transferConfirmTarget, so the code holding that state sees
 * the choice.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource

import kotlin.jvm.functions.Function2

import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.GroupAdminUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

// Body of the "transfer ownership" picker: a hint when nobody can be picked, otherwise the list of admins.
internal class ChannelAdminsScreenContent(
    private val admins: List<GroupAdminUi>,
    private val transferConfirmTarget: MutableState<GroupAdminUi?>,
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, i: Int) {
        // The body is left as it was only when the low two bits of i are exactly 2 and skipping is
        // allowed. For example i = 6 gives 2, while i = 3 gives 3 and always recomposes.
        if (((i and 3) == 2 && composer.skipping)) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(130006704, i, -1, "ru.bridelio.flowchat.ui.main.ChannelAdminsScreen.<anonymous> (ChannelAdminsScreen.kt:268)")
            }
            // Each branch sits in its own replace group, so switching between empty and non-empty
            // swaps one subtree for the other.
            if (admins.isEmpty()) {
                composer.startReplaceGroup(360254067)
                val noCandidatesText = stringResource(R.string.group_admins_no_candidates)
                val fontFamily = interFontFamily
                val mutedColor = FlowChatLightColors.textMuted
                Text(
                    text = noCandidatesText,
                    color = mutedColor,
                    fontFamily = fontFamily,
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(360528014)
                composer.startReplaceGroup(150178273)
                val admins2 = admins
                val transferConfirmTarget2 = transferConfirmTarget
                // changedInstance compares by reference, so the block is rebuilt only for a
                // different admins list instance. transferConfirmTarget is captured as it was at
                // that build.
                val invalid = composer.changedInstance(admins2)
                var content = composer.rememberedValue()
                if (invalid || content == Composer.Companion.Empty) {
                    // LazyColumn calls this block to declare admins2.size rows with per-index
                    // lookups into admins2. Keys are userHash values, which must be distinct,
                    // since LazyColumn rejects repeated keys. Content type is always null, so
                    // every row shares one type.
                    val factory: (LazyListScope) -> Unit = { lazyListScope ->
                        // Rows are keyed by the admin's user hash.
                        val keyOf: (GroupAdminUi) -> Any = { it.userHash }
                        lazyListScope.items(
                            admins2.size,
                            ChannelAdminsItemKeyLookup(keyOf, admins2),
                            ChannelAdminsItemContentTypeLookup(ChannelAdminsItemContentTypeNull, admins2),
                            composableLambdaInstance(
                                -632812321,
                                true,
                                ChannelAdminsTransferItemContent(admins2, transferConfirmTarget2),
                            ) as @Composable LazyItemScope.(Int) -> Unit,
                        )
                    }
                    composer.updateRememberedValue(factory)
                    content = factory
                }
                composer.endReplaceGroup()
                // The cast holds because only a (LazyListScope) -> Unit is ever stored in this
                // slot.
                LazyColumn(content = content as (LazyListScope) -> Unit)
                composer.endReplaceGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
