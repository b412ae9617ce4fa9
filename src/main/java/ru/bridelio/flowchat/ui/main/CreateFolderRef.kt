/*
 * Callable that passes a folder name to the view model's createFolder method.
 */
package ru.bridelio.flowchat.ui.main

internal class CreateFolderRef(private val viewModel: ChatsViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.createFolder(name)
    }
}
