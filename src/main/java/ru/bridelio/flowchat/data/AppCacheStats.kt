package ru.bridelio.flowchat.data

/** Итог сканирования [android.content.Context.getCacheDir] и связанных хранилищ кэша. */
data class AppCacheStats(
    val totalBytes: Long,
    val categories: List<CacheCategoryBreakdown>,
) {
    /**
     * Gives 0 when the kind is absent.
     */
    fun bytesFor(kind: CacheCategoryKind): Long =
        categories.firstOrNull { it.kind == kind }?.bytes ?: 0L
}
