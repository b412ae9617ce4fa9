/*
 * Adapts a Uri callback that passes each removed photo to ChatsViewModel.removePendingPhoto.
 */
package ru.bridelio.flowchat.ui.main

import android.net.Uri

private class RemovePendingPhotoAction(private val chatsVm: ChatsViewModel) : Function1<Uri, Unit> {
    override fun invoke(uri: Uri) {
        chatsVm.removePendingPhoto(uri)
    }
}
