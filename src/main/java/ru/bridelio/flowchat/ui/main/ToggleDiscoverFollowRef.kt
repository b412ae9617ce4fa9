/*
 * Function object that passes a user hash to the view model's toggleDiscoverFollow.
 */
package ru.bridelio.flowchat.ui.main

private class ToggleDiscoverFollowRef(
    private val viewModel: FeedViewModel,
) : (String) -> Unit {
    override fun invoke(
        userHash: String,
    ) = viewModel.toggleDiscoverFollow(userHash)
}
