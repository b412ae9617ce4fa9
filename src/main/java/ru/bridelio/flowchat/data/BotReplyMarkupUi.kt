/*
 * Bot reply markup as rows, each row a list of inline buttons.
 */
package ru.bridelio.flowchat.data

data class BotReplyMarkupUi(
  val rows: List<List<BotInlineButtonUi>>,
)
