package ru.bridelio.flowchat.ui.main

import androidx.compose.ui.graphics.Color
import ru.bridelio.flowchat.data.CacheCategoryKind

/**
 * Категория кэша для отображения: размер, цвет и доля.
 */
internal data class CacheCategoryUi(
    val kind: CacheCategoryKind,
    val title: String,
    val bytes: Long,
    val color: Color,
    val fraction: Float,
)
