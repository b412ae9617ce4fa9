/*
 * Holds one chat wallpaper preset and reports whether it renders as a pattern or a tile, judged by
 * its mode or its url.
 */
package ru.bridelio.flowchat.data

data class ChatWallpaperPreset(
    val id: String,
    val title: String,
    val url: String,
    val thumbUrl: String,
    val mode: String,
    val bg: String = "",
    val mid: String = "",
    val tint: String = "",
    val maskSize: Int = 520,
    val maskFit: String = "tile",
    val patternUrl: String = "",
    val patternRaster: String = "",
) {
    /**
     * Mode is compared ignoring case, and the url check also counts, so isPattern and isTile can
     * both be true.
     */
    fun isPattern(): Boolean = mode.equals("pattern", ignoreCase = true) || ChatWallpapers.isPatternMode(url)
    fun isTile(): Boolean = mode.equals("tile", ignoreCase = true) || ChatWallpapers.isTileMode(url)
}
