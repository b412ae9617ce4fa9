/*
 * Kinds of cached data that byte totals can be grouped under.
 */
package ru.bridelio.flowchat.data

enum class CacheCategoryKind {
  PhotosVideo,
  Voice,
  Music,
  Messages,
  Other,
}
