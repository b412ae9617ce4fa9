package ru.bridelio.flowchat.data

/**
 * Цель жалобы: пост либо комментарий под ним. [commentHash] null — жалоба на пост целиком.
 */
data class FeedReportTarget(
    val postHash: String,
    val commentHash: String? = null
)
