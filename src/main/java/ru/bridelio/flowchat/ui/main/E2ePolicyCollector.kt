/*
 * Applies each emitted E2E policy in three steps: it installs the policy in E2eRuntime, stores it
 * in the view model's state, then refreshes the banner.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.bridelio.flowchat.crypto.E2ePolicy
import ru.bridelio.flowchat.crypto.E2eRuntime

internal class E2ePolicyCollector(
    private val viewModel: ChatsViewModel,
) : FlowCollector<E2ePolicy> {

    override suspend fun emit(policy: E2ePolicy) {
        E2eRuntime.setPolicy(policy)
        viewModel._state.update { it.copy(e2ePolicy = policy) }
        viewModel.refreshE2eBanner()
    }
}
