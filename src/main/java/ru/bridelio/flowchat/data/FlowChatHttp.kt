package ru.bridelio.flowchat.data

import android.content.Context
import com.squareup.moshi.Moshi
import java.io.File
import java.net.Authenticator
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpCookie
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import ru.bridelio.flowchat.BuildConfig

/**
 * The app's one HTTP setup: a shared cookie store, the HTTP cache, the mobile-key and device-name
 * headers, the SOCKS proxy, Moshi with the code's own adapters and Retrofit on the API base.
 *
 * The API base, the WebSocket URL and the placeholder hosts come from one setting, the system
 * property `flowchat.server` (scheme://host:port). Unset, they stay the placeholders.
 */
object FlowChatHttp {
    private const val DEFAULT_API_BASE = "https://api.messenger.example"
    private const val HTTP_CACHE_BYTES = 20L * 1024 * 1024

    private val server: String?
        get() = System.getProperty("flowchat.server")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    /** The API base, without a trailing slash. */
    val apiBaseUrl: String get() = server ?: DEFAULT_API_BASE

    /** The chat WebSocket on the API host. */
    val webSocketUrl: String get() = apiBaseUrl.replaceFirst("http", "ws") + "/ws"

    /** A placeholder-host URL, moved to the configured server with its path and query kept. */
    fun hostUrl(url: String): String {
        val base = URI(server ?: return url)
        val target = URI(url)
        return URI(base.scheme, null, base.host, base.port, target.path, target.query, null).toString()
    }

    val cookieManager = CookieManager(null, CookiePolicy.ACCEPT_ALL)

    val moshi: Moshi = Moshi.Builder().build()

    /** Sent with every request so the sessions list can name this device. */
    @Volatile var deviceName: String = ""

    @Volatile private var cache: Cache? = null
    @Volatile private var proxySettings: ProxySettings = ProxySettings.Disabled

    private val baseClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cookieJar(JavaNetCookieJar(cookieManager))
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                if (BuildConfig.FLOWCHAT_MOBILE_KEY.isNotBlank()) {
                    request.header("X-Mobile-Key", BuildConfig.FLOWCHAT_MOBILE_KEY)
                }
                if (deviceName.isNotBlank()) request.header("X-Device-Name", deviceName)
                chain.proceed(request.build())
            }
            .build()
    }

    /** Repeated calls keep the first cache. */
    fun initHttpCache(context: Context) {
        if (cache != null) return
        synchronized(this) {
            if (cache == null) cache = Cache(File(context.cacheDir, "http_cache"), HTTP_CACHE_BYTES)
        }
    }

    /** Clients built after this call go through the proxy; SOCKS credentials go to the JDK. */
    fun configureProxy(settings: ProxySettings) {
        proxySettings = settings
        Authenticator.setDefault(
            if (settings.isConfigured()) FlowChatSocksAuthenticator(settings.username, settings.password) else null,
        )
    }

    /** A client sharing the cookies and connection pool, with the current cache and proxy. */
    fun newClient(): OkHttpClient = baseClient.newBuilder()
        .cache(cache)
        .proxy(proxySettings.toJavaProxy())
        .build()

    fun newRetrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl("$apiBaseUrl/")
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    /** Sets the three session cookies on the API host, as the server issues them at sign-in. */
    fun applySessionCookies(secureSession: String, authToken: String, fcSession: String) {
        val uri = URI("$apiBaseUrl/")
        listOf("secure_session" to secureSession, "auth_token" to authToken, "fc_session" to fcSession)
            .filter { it.second.isNotBlank() }
            .forEach { (name, value) ->
                cookieManager.cookieStore.add(uri, HttpCookie(name, value).apply { path = "/"; version = 0 })
            }
    }

    fun resetCookies() {
        cookieManager.cookieStore.removeAll()
    }
}
