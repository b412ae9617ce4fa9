/*
 * Adapts a list-of-Uri callback so each call hands the whole list to
 * ChatsViewModel.addPendingFiles.
 */
package ru.bridelio.flowchat.ui.main

import android.net.Uri

internal class AddPendingFilesAction(private val chatsVm: ChatsViewModel) : Function1<List<Uri>, Unit> {
    override fun invoke(uris: List<Uri>) {
        chatsVm.addPendingFiles(uris)
    }
}
