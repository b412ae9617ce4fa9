/*
 * Renders three choices for who may send direct messages, stored in dmFilter as codes 0, 1 and 2,
 * with the current code marked as selected. Picking a choice first writes its code into dmFilter
 * and then passes it to saveSettings in a PrivacyUpdateBody, together with the shared saving flag
 * and the visibility states. Choice 2 also launches disableBleExperimental in the given scope.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.PrivacyRepository
import ru.bridelio.flowchat.data.PrivacyUpdateBody

@Composable
internal fun DmFilterChoices(
    scope: CoroutineScope,
    repository: PrivacyRepository,
    snackbarHostState: SnackbarHostState,
    context: Context,
    dmFilter: MutableIntState,
    saving: MutableState<Boolean>,
    bioVis: MutableIntState,
    avatarVis: MutableIntState,
    postsVis: MutableIntState,
) {
    // Only the DM filter is sent; the other fields keep their defaults.
    val saveFilter: (Int) -> Unit = { value ->
        saveSettings(
            scope,
            saving,
            repository,
            dmFilter,
            bioVis,
            avatarVis,
            postsVis,
            snackbarHostState,
            context,
            PrivacyUpdateBody(value),
        )
    }
    // Each option shows as selected when dmFilter holds its code. Setting the state before the
    // save makes the selection change right away.
    PrivacyChoice(
        stringResource(R.string.settings_privacy_dm_all),
        dmFilter.intValue == 0,
    ) {
        dmFilter.intValue = 0
        saveFilter(0)
    }
    PrivacyChoice(
        stringResource(R.string.settings_privacy_dm_followers),
        dmFilter.intValue == 1,
    ) {
        dmFilter.intValue = 1
        saveFilter(1)
    }
    PrivacyChoice(
        stringResource(R.string.settings_privacy_dm_none),
        dmFilter.intValue == 2,
    ) {
        dmFilter.intValue = 2
        // The BLE switch-off is launched in its own coroutine, so it does not wait on the privacy
        // save.
        saveFilter(2)
        // Closing DMs to everyone also switches off the experimental BLE feature.
        scope.launch { disableBleExperimental(context) }
    }
}
