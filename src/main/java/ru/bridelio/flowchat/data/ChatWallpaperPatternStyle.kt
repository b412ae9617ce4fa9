/*
 * Groups a wallpaper pattern's image URL, bg, mid and tint values, mask size and cover flag.
 */
package ru.bridelio.flowchat.data

data class ChatWallpaperPatternStyle(
    val patternUrl: String,
    val bg: Long,
    val mid: Long,
    val tint: Long,
    val maskSizePx: Int,
    val cover: Boolean,
)
