/*
 * Renders a chip whose click only sets the shared new folder dialog flag to true. It never changes
 * the folder selection and never reloads.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import ru.bridelio.flowchat.R

/** "+ New folder" chip of the bookmark folder row: opens the new folder dialog. */
internal class ProfileDialogsBookmarkNewFolderItem(
    private val showNewFolderDialog: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        val newFolderLabel = stringResource(R.string.bookmarks_new_folder)
        // The label is prefixed with "+ ", and selected is fixed at false, so this chip is never
        // highlighted.
        BookmarkCollectionChip(
            label = "+ $newFolderLabel",
            selected = false,
            onClick =
                remember {
                    {
                        // remember has no keys, so the lambda created first, with its captured
                        // showNewFolderDialog, is kept across recompositions.
                        bookmarksSheetSetShowNewFolderDialog(showNewFolderDialog, true)
                    }
                },
        )
    }
}
