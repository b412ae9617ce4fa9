/*
 * Immutable value holding one star's position, radius and alpha as floats.
 */
package ru.bridelio.flowchat.ui.components

internal data class StarPoint(
    val x: Float,
    val y: Float,
    val radius: Float,
    val alpha: Float
)
