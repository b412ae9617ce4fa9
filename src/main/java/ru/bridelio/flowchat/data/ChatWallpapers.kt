/*
 * Keeps an in-memory catalog of wallpaper presets fetched from the server and works out which
 * background a chat should show and how a pattern wallpaper is drawn. load runs fetchCatalog on
 * the IO dispatcher under a mutex and stores the result in cached. The helpers use cached as their
 * default catalog, so until the first load they see an empty list. getEffectiveChatBackground and
 * patternStyle match a saved URL to a preset by comparing wallpaperKey values, so extra query
 * parameters do not break the match.
 */
package ru.bridelio.flowchat.data

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object ChatWallpapers {
    /** Значение фона по умолчанию, когда в каталоге нет обоев. */
    const val BUILTIN_FALLBACK = "flowchat-builtin"

    /**
     * Comparison happens after trim and lowercase, so null, blank, "  NONE " and "Undefined" all
     * count as no background.
     */
    fun isNoneToken(url: String?): Boolean {
        val u = url?.trim()?.lowercase().orEmpty()
        return u.isEmpty() ||
            u == "none" ||
            u == "null" ||
            u == "undefined" ||
            u == "no-background" ||
            u == "no background" ||
            u == "no wallpaper" ||
                u == "без фона"
    }

    /**
     * Значения вида wallpaper_asset.php, fc-font-* и fc_mode= считаются ссылками на пресеты каталога.
     */
    fun looksLikeCatalogPreset(url: String): Boolean {
        // Matching is a case-insensitive substring test, so a marker anywhere in the string is
        // enough.
        val u = url.trim()
        return u.contains("wallpaper_asset.php", ignoreCase = true) ||
            u.contains("fc-font-", ignoreCase = true) ||
            u.contains("fc_mode=", ignoreCase = true)
    }

    /** Первый доступный preset из кэша каталога. */
    fun firstAvailable(catalog: List<ChatWallpaperPreset> = cached ?: emptyList()): String =
        catalog.firstOrNull { it.url.isNotBlank() }?.url.orEmpty()

    /** Фон чата для показа. */
    fun getEffectiveChatBackground(
        saved: String?,
        catalog: List<ChatWallpaperPreset> = cached ?: emptyList(),
    ): String {
        // Order of resolution: a none token or the builtin marker gives the first catalog URL, or
        // BUILTIN_FALLBACK if there is none. A value whose key equals any preset's url or
        // patternUrl key is kept as saved. For example, "none" with an empty catalog returns
        // "flowchat-builtin".
        val first = firstAvailable(catalog)
        val fallback = first.ifBlank { BUILTIN_FALLBACK }
        val s = saved.orEmpty().trim()
        if (isNoneToken(s) || s == BUILTIN_FALLBACK) return fallback
        val key = wallpaperKey(s)
        for (preset in catalog) {
            if (wallpaperKey(preset.url) == key || wallpaperKey(preset.patternUrl) == key) {
                return s
            }
        }
        // A catalog-looking value that matches no current preset is swapped for the first preset.
        // With an empty catalog it is returned unchanged, like any custom URL.
        if (looksLikeCatalogPreset(s) && first.isNotBlank()) return first
        return s
    }

    /**
     * A missing fc_mode reads as empty and yields false, and a parse exception also becomes false.
     * The pattern and stretch checks below follow the same rule.
     */
    fun isTileMode(url: String): Boolean {
        val u = url.trim()
        if (u.isEmpty()) return false
        return runCatching {
            Uri.parse(u).getQueryParameter("fc_mode").orEmpty().equals("tile", ignoreCase = true)
        }.getOrDefault(false)
    }

    fun isPatternMode(url: String): Boolean {
        val u = url.trim()
        if (u.isEmpty()) return false
        return runCatching {
            Uri.parse(u).getQueryParameter("fc_mode").orEmpty().equals("pattern", ignoreCase = true)
        }.getOrDefault(false)
    }

    /** Режим растягивания изображения (fc_mode=stretch). */
    fun isStretchMode(url: String): Boolean {
        val u = url.trim()
        if (u.isEmpty()) return false
        return runCatching {
            Uri.parse(u).getQueryParameter("fc_mode").orEmpty().equals("stretch", ignoreCase = true)
        }.getOrDefault(false)
    }

    /** Стабильный ключ обоев без v/мета-параметров. */
    fun wallpaperKey(url: String): String = runCatching {
        val uri = Uri.parse(url.trim())
        val file = uri.getQueryParameter("f")
        val base = uri.buildUpon().clearQuery().build().toString().trimEnd('?', '/')
        if (!file.isNullOrBlank()) "$base?f=$file" else base
    }.getOrDefault(url.trim())

    /**
     * Values start from the matching preset or built-in defaults, and the fc_bg, fc_mid, fc_tint,
     * fc_size and fc_fit parameters of url then override them when valid. A size outside 120..900
     * is ignored, and fit accepts only cover or tile.
     */
    fun patternStyle(
        url: String,
        catalog: List<ChatWallpaperPreset> = cached ?: emptyList(),
    ): ChatWallpaperPatternStyle {
        val key = wallpaperKey(url)
        val preset = catalog.firstOrNull { wallpaperKey(it.url) == key || wallpaperKey(it.patternUrl) == key }
        var bg = parseHexColor(preset?.bg, 0xFF0C0714)
        var mid = parseHexColor(preset?.mid, 0xFF2A1548)
        var tint = parseHexColor(preset?.tint, 0xFFA855F7)
        var size = preset?.maskSize?.takeIf { it in 120..900 } ?: 520
        var mode = preset?.maskFit.orEmpty().lowercase().ifBlank { "tile" }
        var raster = preset?.patternRaster?.takeIf { it.isNotBlank() }
            ?: preset?.patternUrl?.takeIf { it.isNotBlank() }
            ?: wallpaperKey(url)
        runCatching {
            val uri = Uri.parse(url.trim())
            bg = parseHexColor(uri.getQueryParameter("fc_bg"), bg)
            mid = parseHexColor(uri.getQueryParameter("fc_mid"), mid)
            tint = parseHexColor(uri.getQueryParameter("fc_tint"), tint)
            uri.getQueryParameter("fc_size")?.toIntOrNull()?.takeIf { it in 120..900 }?.let { size = it }
            uri.getQueryParameter("fc_fit")?.lowercase()?.takeIf { it == "cover" || it == "tile" }?.let { mode = it }
            // Raster preference is patternRaster, then the rasterized patternUrl, then the
            // rasterized key of url itself.
            raster = when {
                !preset?.patternRaster.isNullOrBlank() -> preset!!.patternRaster
                !preset?.patternUrl.isNullOrBlank() -> rasterizePatternUrl(preset!!.patternUrl)
                else -> rasterizePatternUrl(wallpaperKey(url))
            }
        }
        // Cover mode reports maskSizePx as 0, because the size only applies when tiling.
        val cover = mode == "cover"
        return ChatWallpaperPatternStyle(
            patternUrl = rasterizePatternUrl(raster),
            bg = bg,
            mid = mid,
            tint = tint,
            maskSizePx = if (cover) 0 else size,
            cover = cover,
        )
    }

    /**
     * Для SVG-паттерна подставляет PNG.
     */
    private fun rasterizePatternUrl(url: String): String {
        val u = url.trim()
        if (u.isEmpty()) return u
        return runCatching {
            val uri = Uri.parse(u)
            val f = uri.getQueryParameter("f")
            if (!f.isNullOrBlank() && f.endsWith(".svg", ignoreCase = true)) {
                val png = f.replace(Regex("\\.svg$", RegexOption.IGNORE_CASE), ".png")
                uri.buildUpon()
                    .clearQuery()
                    .appendQueryParameter("f", png)
                    .appendQueryParameter("v", uri.getQueryParameter("v") ?: "8")
                    .build()
                    .toString()
            } else if (u.contains(".svg", ignoreCase = true)) {
                u.replace(Regex("\\.svg(\\?|$)", RegexOption.IGNORE_CASE), ".png$1")
            } else {
                u
            }
        }.getOrElse { u.replace(".svg", ".png", ignoreCase = true) }
    }

    /**
     * Exactly six hex digits are accepted, with an optional "#", and alpha is forced opaque.
     * "#1a2b3c" gives 0xFF1A2B3C, while "fff" or eight-digit values return the fallback.
     */
    private fun parseHexColor(raw: String?, fallback: Long): Long {
        val s = raw.orEmpty().trim().removePrefix("#")
        if (s.length != 6) return fallback
        return runCatching {
            s.toLong(16) or 0xFF000000L
        }.getOrDefault(fallback)
    }

    /**
     * Volatile lets readers on any thread see the list written by load without taking the mutex.
     * It stays null until the first load.
     */
    @Volatile
    private var cached: List<ChatWallpaperPreset>? = null
    private val mutex = Mutex()

    /**
     * The mutex makes concurrent loads run one after another. A failed fetch returns an empty list
     * that still replaces the previous cache.
     */
    suspend fun load(client: OkHttpClient): List<ChatWallpaperPreset> = mutex.withLock {
        val loaded = withContext(Dispatchers.IO) { fetchCatalog(client) }
        cached = loaded
        loaded
    }

    private fun fetchCatalog(client: OkHttpClient): List<ChatWallpaperPreset> {
        val base = FlowChatHttp.hostUrl("https://api.messenger.example").trimEnd('/')
        val request = Request.Builder()
            .url("$base/chat_wallpapers.php")
            .get()
            .build()
        // Any HTTP error, blank body, ok not true, missing wallpapers array or thrown exception
        // yields an empty list. The returns inside use exit fetchCatalog directly.
        return runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return emptyList()
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) return emptyList()
                val root = JSONObject(body)
                if (!root.optBoolean("ok", false)) return emptyList()
                val arr = root.optJSONArray("wallpapers") ?: return emptyList()
                buildList {
                    for (i in 0 until arr.length()) {
                        val item = arr.optJSONObject(i) ?: continue
                        val url = item.optString("url").trim()
                        if (url.isEmpty()) continue
                        // i counts every array entry, including skipped ones, so generated ids may
                        // have gaps but differ per position. The title prefers title_ru, then
                        // title, then the id.
                        val id = item.optString("id").ifBlank { "wp_$i" }
                        add(
                            ChatWallpaperPreset(
                                id = id,
                                title = item.optString("title_ru")
                                    .ifBlank { item.optString("title") }
                                    .ifBlank { id },
                                url = url,
                                thumbUrl = item.optString("thumb_url").ifBlank { url },
                                mode = item.optString("mode").ifBlank {
                                    // With no explicit mode, pattern is checked before tile, and
                                    // anything else, including stretch, becomes cover.
                                    when {
                                        isPatternMode(url) -> "pattern"
                                        isTileMode(url) -> "tile"
                                        else -> "cover"
                                    }
                                },
                                bg = item.optString("bg"),
                                mid = item.optString("mid"),
                                tint = item.optString("tint"),
                                maskSize = item.optInt("mask_size", 520),
                                maskFit = item.optString("mask_fit").ifBlank { "tile" },
                                patternUrl = item.optString("pattern_url")
                                    .ifBlank { wallpaperKey(url) },
                                patternRaster = item.optString("pattern_raster"),
                            ),
                        )
                    }
                }
            }
        }.getOrElse { emptyList() }
    }
}
