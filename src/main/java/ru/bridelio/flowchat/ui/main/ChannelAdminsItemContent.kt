/*
 * Renders one admin entry for a lazy list. It takes the admin at the given index, pairs it with
 * the canAssignAdmins flag, and hands both to AdminRow along with a click callback bound to that
 * admin. The bits built from changed decide whether the whole entry can be skipped. The callback
 * is remembered across recompositions and rebuilt only when onAdminClick or the admin changes.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function4

import ru.bridelio.flowchat.data.GroupAdminUi

// One row of the admins list.
class ChannelAdminsItemContent(
    private val items: List<GroupAdminUi>,
    private val canAssignAdmins: Boolean,
    private val onAdminClick: Function1<GroupAdminUi, Unit>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Mask 6 covers the scope bits; when the caller left them zero, changed(scope) fills in 4
        // if scope differs from the last pass or 2 if it is the same.
        if ((dirty and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((dirty and 48) == 0) {
            // Mask 48 covers the index bits, filled the same way: 32 if the index changed, 16 if
            // not.
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // 147 is 128+16+2+1, so the test passes only for bit 0 clear, scope and index both marked
        // same, and bit 128 set by the caller. For example 146 skips, while 148 (scope changed)
        // gives 144 after masking and recomposes.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // The index must be within items, or this throws.
            val item = items[index]
            composer.startReplaceGroup(1415596566)
            val canAssign = canAssignAdmins
            composer.startReplaceGroup(-231425698)
            val onClick = onAdminClick
            // Using or instead of || calls changed for both values, so each stored comparison slot
            // is updated on every pass.
            val invalid = composer.changed(onClick) or composer.changed(item)
            var remembered = composer.rememberedValue()
            // Empty means nothing was stored yet, as on the first composition of this slot.
            if (invalid || remembered == Composer.Companion.Empty) {
                val factory: () -> Unit = { onClick(item) }
                composer.updateRememberedValue(factory)
                remembered = factory
            }
            composer.endReplaceGroup()
            AdminRow(item, canAssign, remembered as Function0<Unit>)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
