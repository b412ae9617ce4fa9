/*
 * Returns null for any item, giving all rows one shared type.
 */
package ru.bridelio.flowchat.ui.main

import kotlin.jvm.functions.Function1

object ChannelAdminsItemContentTypeNull : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
