/*
 * Adapts a list-of-Uri callback so each call hands the whole list to
 * ChatsViewModel.addPendingPhotos.
 */
package ru.bridelio.flowchat.ui.main

import android.net.Uri

internal class AddPendingPhotosAction(private val chatsVm: ChatsViewModel) : Function1<List<Uri>, Unit> {
    override fun invoke(uris: List<Uri>) {
        chatsVm.addPendingPhotos(uris)
    }
}
