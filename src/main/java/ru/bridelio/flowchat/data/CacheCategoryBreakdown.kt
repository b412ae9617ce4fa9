/*
 * Pairs one cache category with the byte count it takes up.
 */
package ru.bridelio.flowchat.data

data class CacheCategoryBreakdown(
  val kind: CacheCategoryKind,
  val bytes: Long,
)
