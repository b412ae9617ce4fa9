package ru.bridelio.flowchat.data

/**
 * Пропорции фото в ленте/чате.
 * Ширина — доля экрана; высота по aspect ratio в пределах минимальных и максимальных размеров.
 */
object PhotoPreviewLayout {
    /** Экстремальные соотношения сторон. */
    const val MIN_RATIO = 0.45f
    const val MAX_RATIO = 2.4f

    /** Доля ширины экрана под превью. */
    const val BUBBLE_WIDTH_FRACTION = 0.72f

    const val ABS_MAX_WIDTH_DP = 280f
    const val MIN_WIDTH_DP = 160f
    const val MIN_HEIGHT_DP = 120f
    const val MAX_HEIGHT_DP = 280f

    /**
     * For example, a 360 dp screen gives 259.2 dp, and a 500 dp screen is capped at 280 dp.
     */
    fun maxWidthFromScreen(screenWidthDp: Float): Float =
        (screenWidthDp * BUBBLE_WIDTH_FRACTION).coerceAtMost(ABS_MAX_WIDTH_DP)

    /**
     * Returns width to height in dp. The limits can override the ratio: ratio 0.5 gives h=560,
     * capped to 280 with w=140, then w is raised to 160 and h stays 280.
     */
    fun sizeDp(maxWidthDp: Float, ratio: Float): Pair<Float, Float> {
        val r = ratio.coerceIn(MIN_RATIO, MAX_RATIO)
        var w = maxWidthDp.coerceAtLeast(MIN_WIDTH_DP).coerceAtMost(ABS_MAX_WIDTH_DP)
        var h = w / r
        if (h > MAX_HEIGHT_DP) {
            h = MAX_HEIGHT_DP
            w = h * r
        }
        if (h < MIN_HEIGHT_DP) {
            h = MIN_HEIGHT_DP
            // coerceAtMost(w) keeps the width from growing when the height is raised to its floor.
            w = (h * r).coerceAtMost(w)
        }
        if (w < MIN_WIDTH_DP) {
            w = MIN_WIDTH_DP
            h = (w / r).coerceIn(MIN_HEIGHT_DP, MAX_HEIGHT_DP)
        }
        return w to h
    }
}
