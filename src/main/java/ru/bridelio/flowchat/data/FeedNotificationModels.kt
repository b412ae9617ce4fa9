/*
 * Turns a decoded notification into its display form: it trims the actor name, falling back to a
 * fixed label when blank, trims the preview, and formats createdAt into timeLabel.
 */
package ru.bridelio.flowchat.data

fun FeedNotificationDto.toUi(): FeedNotificationUi = FeedNotificationUi(
    id = id,
    type = type,
    actorName = actorName.trim().ifBlank { "Пользователь" },
    actorIsModerator = actorIsModerator,
    actorIsPremium = actorIsPremium,
    postHash = postHash,
    preview = preview.trim(),
    read = read,
    timeLabel = FeedDateFormat.format(createdAt),
)
