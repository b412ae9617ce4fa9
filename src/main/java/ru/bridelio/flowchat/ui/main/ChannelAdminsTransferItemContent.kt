/*
 * Renders one candidate of the transfer picker for a lazy list index. It reads the admin there,
 * passes its name and avatar fields to MemberPickRow, and supplies a remembered click callback
 * that sets transferConfirmTarget to that admin. Skipping follows the same bit checks as
 * ChannelAdminsItemContent: the entry is left alone only when scope and index are both marked
 * unchanged and the composer allows skipping.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function4

import ru.bridelio.flowchat.data.GroupAdminUi

// One row of the transfer picker; picking it asks to confirm the transfer to that admin.
class ChannelAdminsTransferItemContent(
    private val items: List<GroupAdminUi>,
    private val transferConfirmTarget: MutableState<GroupAdminUi?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((dirty and 6) == 0) {
            // Mask 6 holds the scope bits, set to 4 when scope changed or 2 when it did not.
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((dirty and 48) == 0) {
            // Mask 48 holds the index bits, set to 32 when the index changed or 16 when it did
            // not.
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // With scope and index both unchanged and bit 128 from the caller set, the result is 146
        // and the entry is skipped.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // An index outside items throws here.
            val item = items[index]
            composer.startReplaceGroup(1419437435)
            val name = item.name
            val avatar = item.avatar
            val avatarColor = item.avatarColor
            val avatarUrl = item.avatarUrl
            composer.startReplaceGroup(-231297432)
            // Only the admin is compared, because the callback reads transferConfirmTarget through
            // this object rather than capturing a separate value.
            val invalid = composer.changed(item)
            var remembered = composer.rememberedValue()
            if (invalid || remembered == Composer.Companion.Empty) {
                // A click transfers nothing by itself; it only records the chosen admin in the
                // shared state for its reader to act on.
                val factory: () -> Unit = { transferConfirmTarget.value = item }
                composer.updateRememberedValue(factory)
                remembered = factory
            }
            composer.endReplaceGroup()
            // The cast holds because this slot only ever stores the () -> Unit built above.
            MemberPickRow(name, avatar, avatarColor, avatarUrl, remembered as Function0<Unit>)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
