/*
 * Integer animation durations; Float is passed to tween as milliseconds.
 */
package ru.bridelio.flowchat.ui.theme

internal object FlowChatMotion {
    const val Press = 90
    const val Tab = 160
    const val Short = 140
    const val Chat = 180
    const val MediaCrossfade = 180
    const val Float = 160
}
