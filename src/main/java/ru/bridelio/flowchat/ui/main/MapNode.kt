package ru.bridelio.flowchat.ui.main

/**
 * Узел на карте сети поблизости: идентификатор, подпись, готовность,
 * наличие интернета и координаты на карте.
 */
data class MapNode(
    val id: String,
    val label: String,
    val ready: Boolean,
    val hasInternet: Boolean,
    val x: Float,
    val y: Float,
)
