/*
 * Feed sort options, each carrying the string sent to the API.
 */
package ru.bridelio.flowchat.data

enum class FeedSortMode(val apiValue: String) {
    RECOMMENDED("recommended"),
    RECENT("recent"),
}
