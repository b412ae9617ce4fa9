/*
 * Declares the Retrofit endpoints for the feed backend. Every call targets feed.php, and the GET
 * methods differ only in which query parameter selects the kind of listing or record. Each method
 * returns the raw Response<ResponseBody>, so callers read the status code and parse the body
 * themselves. With a Response return type, Retrofit does not throw on non-2xx statuses, only on
 * transport failures. Writes go through the single POST method, whose body the caller builds.
 */
package ru.bridelio.flowchat.data

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FeedApi {

    /**
     * compact is sent on every call and defaults to 0. limit and offset page through the feed: for
     * example, limit 20 with offset 40 asks for the third page of twenty.
     */
    @GET("feed.php")
    suspend fun feedList(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("feed_sort") feedSort: String,
        @Query("compact") compact: Int = 0,
    ): Response<ResponseBody>

    @GET("feed.php")
    suspend fun singlePost(
        @Query("single_post") postHash: String,
        @Query("compact") compact: Int = 0,
    ): Response<ResponseBody>

    @GET("feed.php")
    suspend fun searchPosts(
        @Query("search") search: String,
        @Query("compact") compact: Int = 0,
    ): Response<ResponseBody>

    @GET("feed.php")
    suspend fun hashtagPosts(
        @Query("hashtag") hashtag: String,
        @Query("limit") limit: Int = 40,
        @Query("offset") offset: Int = 0,
        @Query("compact") compact: Int = 0,
    ): Response<ResponseBody>

    @GET("feed.php")
    suspend fun bookmarks(
        @Query("bookmarks") bookmarks: Int = 1,
        @Query("collection_id") collectionId: String? = null,
        @Query("compact") compact: Int = 0,
    ): Response<ResponseBody>

    @GET("feed.php")
    suspend fun notifications(
        @Query("notifications") notifications: Int = 1,
        @Query("compact") compact: Int = 0,
    ): Response<ResponseBody>

    @GET("feed.php")
    suspend fun discover(
        @Query("discover") discover: Int = 1,
        @Query("limit") limit: Int = 20,
        @Query("compact") compact: Int = 0,
    ): Response<ResponseBody>

    /**
     * kind is sent as the my_follows value, and authorHash is omitted when null. The default page
     * is 80 entries from offset 0.
     */
    @GET("feed.php")
    suspend fun myFollows(
        @Query("my_follows") kind: String,
        @Query("author_hash") authorHash: String? = null,
        @Query("limit") limit: Int = 80,
        @Query("offset") offset: Int = 0,
        @Query("compact") compact: Int = 0,
    ): Response<ResponseBody>

    @GET("feed.php")
    suspend fun authorProfile(
        @Query("author_profile") authorHash: String,
        @Query("limit") limit: Int = 40,
        @Query("offset") offset: Int = 0,
        @Query("compact") compact: Int = 0,
    ): Response<ResponseBody>

    @GET("feed.php")
    suspend fun scheduledPosts(
        @Query("scheduled_posts") scheduledPosts: Int = 1,
        @Query("compact") compact: Int = 0,
    ): Response<ResponseBody>

    @GET("feed.php")
    suspend fun authorAnalytics(
        @Query("author_analytics") authorAnalytics: Int = 1,
        @Query("compact") compact: Int = 0,
    ): Response<ResponseBody>

    @GET("feed.php")
    suspend fun postAnalytics(
        @Query("post_analytics") postHash: String,
        @Query("compact") compact: Int = 0,
    ): Response<ResponseBody>

    @GET("feed.php")
    suspend fun savedMusic(
        @Query("saved_music") savedMusic: Int = 1,
        @Query("compact") compact: Int = 0,
    ): Response<ResponseBody>

    @GET("feed.php")
    suspend fun postDraft(
        @Query("post_draft") postDraft: Int = 1,
        @Query("compact") compact: Int = 0,
    ): Response<ResponseBody>

    @GET("feed.php")
    suspend fun comments(
        @Query("comments") postHash: String,
        @Query("compact") compact: Int = 0,
    ): Response<ResponseBody>

    /**
     * Sends the caller-built body unchanged, so the action and its fields travel inside the body
     * rather than in the query string.
     */
    @POST("feed.php")
    suspend fun postAction(@Body body: RequestBody): Response<ResponseBody>
}
