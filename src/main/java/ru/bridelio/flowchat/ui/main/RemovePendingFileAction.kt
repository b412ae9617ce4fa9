/*
 * Adapts a Uri callback that passes each removed file to ChatsViewModel.removePendingFile.
 */
package ru.bridelio.flowchat.ui.main

import android.net.Uri

private class RemovePendingFileAction(private val chatsVm: ChatsViewModel) : Function1<Uri, Unit> {
    override fun invoke(uri: Uri) {
        chatsVm.removePendingFile(uri)
    }
}
