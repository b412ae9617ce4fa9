package ru.bridelio.flowchat.data

/** Пост ленты для UI (аватар, музыка, опрос, счётчики). */
data class FeedPostUi(
    val postHash: String,
    val authorHash: String,
    val authorName: String,
    val authorAvatarUrl: String,
    val authorAvatarLetter: String,
    val authorIsModerator: Boolean,
    val body: String,
    val createdAtLabel: String,
    val photoUrls: List<String>,
    val music: FeedMusicUi?,
    val poll: FeedPollUi?,
    val likesCount: Int,
    val commentsCount: Int,
    val viewsCount: Int,
    val isMine: Boolean,
    val liked: Boolean,
    val bookmarked: Boolean,
    val canEdit: Boolean,
    val edited: Boolean,
    val isPinned: Boolean = false,
    val collectionId: Int? = null,
)
