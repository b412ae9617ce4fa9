/*
 * Turns feed, poll and profile DTOs into UI models, filling display fallbacks and resolving
 * relative media paths against the API host. mapPosts drives the feed path: each DTO goes through
 * mapPost, which calls resolveMediaUrl, mapPoll and the date formatter, and then duplicates are
 * removed. mapAuthorProfile builds on mapProfile and adds author-specific fields.
 */
package ru.bridelio.flowchat.data

object FeedMappers {
    /**
     * A null list gives an empty result; posts rejected by mapPost are dropped before dedupe, so a
     * blank-hash entry never hides a later valid one.
     */
    fun mapPosts(dtos: List<FeedPostDto>?): List<FeedPostUi> =
        dedupePostsByHash(dtos.orEmpty().mapNotNull { mapPost(it) })

    fun dedupePostsByHash(posts: List<FeedPostUi>): List<FeedPostUi> {
        val seen = HashSet<String>()
        // HashSet.add returns false for a hash already seen, so only the first post with each hash
        // is kept and the original order is preserved.
        return posts.filter { seen.add(it.postHash) }
    }

    fun resolveMediaUrl(url: String): String {
        val raw = url.trim()
        if (raw.isEmpty()) return ""
        // Absolute http or https URLs pass through unchanged; anything else, including other
        // schemes, is treated as a path on the API host.
        if (raw.startsWith("http://") || raw.startsWith("https://")) return raw
        val base = FlowChatHttp.hostUrl("https://api.app-host.example").trimEnd('/')
        // The base's trailing slash is trimmed, so "/media/a.jpg" and "media/a.jpg" both resolve
        // to base + "/media/a.jpg".
        return if (raw.startsWith("/")) "$base$raw" else "$base/$raw"
    }

    fun mapPost(dto: FeedPostDto): FeedPostUi? {
        // A post without a hash can't be deduplicated or addressed, so it is skipped.
        if (dto.postHash.isBlank()) return null
        val author = dto.authorName.trim().ifBlank { "Пользователь" }
        val body = when {
            dto.bodyIsDve && !dto.body.isNullOrBlank() ->
                runCatching { FeedDveTransport.unsealPostBody(dto.body!!) }.getOrDefault("")
            else -> dto.body?.trim().orEmpty()
        }
        val music = dto.music?.let { m ->
            val streamUrl = resolveMediaUrl(m.url)
            // Music is omitted when its URL resolves to blank; a missing cover becomes an empty
            // string via resolveMediaUrl.
            if (streamUrl.isBlank()) {
                null
            } else {
                FeedMusicUi(
                    url = streamUrl,
                    title = m.title.trim().ifBlank { "Без названия" },
                    coverUrl = resolveMediaUrl(m.coverUrl ?: ""),
                    isSaved = dto.musicSaved,
                )
            }
        }
        // This can still be null when mapPoll rejects the poll.
        val poll = dto.poll?.let { mapPoll(it) }
        return FeedPostUi(
            postHash = dto.postHash,
            authorHash = dto.authorHash,
            authorName = author,
            authorAvatarUrl = resolveMediaUrl(dto.avatarUrl),
            authorAvatarLetter = author.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
            authorIsModerator = dto.authorIsModerator,
            body = body,
            createdAtLabel = FeedDateFormat.format(dto.createdAt),
            photoUrls = dto.photos.orEmpty().map { resolveMediaUrl(it) }.filter { it.isNotBlank() },
            music = music,
            poll = poll,
            likesCount = dto.likesCount,
            commentsCount = dto.commentsCount,
            viewsCount = dto.viewsCount.coerceAtLeast(0),
            isMine = dto.isMine,
            liked = dto.liked,
            bookmarked = dto.bookmarked,
            canEdit = dto.canEdit,
            edited = dto.edited,
            isPinned = dto.isPinned,
            collectionId = dto.collectionId,
        )
    }

    fun mapPoll(dto: FeedPollDto): FeedPollUi? {
        val question = dto.question.trim()
        // Blank-text options are removed first, and at least two must remain for the poll to be
        // shown.
        val options = dto.options.orEmpty().filter { it.text.isNotBlank() }
        if (question.isEmpty() || options.size < 2) return null
        // The larger of the reported total and the summed votes is used; with a total of 10 and
        // options of 1 and 2 votes, the percents are 10 and 20.
        val totalVotes = maxOf(dto.totalVotes, options.sumOf { it.votes })
        // A zero total falls back to 1 so that the percent division can't divide by zero.
        val denominator = totalVotes.takeIf { it > 0 } ?: 1
        return FeedPollUi(
            question = question,
            totalVotes = totalVotes,
            myOptionId = dto.myOptionId?.takeIf { it > 0 },
            myOptionIds = dto.myOptionIds.orEmpty().filter { it > 0 },
            allowMultiple = dto.allowMultiple,
            quizMode = dto.quizMode,
            options = options.map { o ->
                FeedPollOptionUi(
                    id = o.id,
                    text = o.text.trim(),
                    votes = o.votes,
                    percent = (o.votes * 100 / denominator).coerceIn(0, 100),
                    isCorrect = o.isCorrect,
                )
            },
        )
    }

    fun mapProfile(dto: FeedProfileDto): ProfileUiData {
        val handle = dto.username.trim().removePrefix("@")
        // Splits at the first space only, so "Anna Maria Ivanova" gives first name "Anna" and last
        // name "Maria Ivanova".
        val nameParts = dto.displayName.trim().split(" ", limit = 2)
        val firstName = nameParts.getOrNull(0).orEmpty()
        val lastName = nameParts.getOrNull(1).orEmpty()
        val display = dto.displayName.trim().ifBlank {
            listOf(firstName, lastName).filter { it.isNotEmpty() }.joinToString(" ")
        }.ifBlank { handle }.ifBlank { "Пользователь" }
        return ProfileUiData(
            displayName = display,
            handle = if (handle.isNotEmpty()) "@$handle" else "@user",
            username = handle,
            firstName = firstName,
            lastName = lastName,
            avatarLetter = display.ifBlank { handle }.firstOrNull()?.uppercaseChar()?.toString() ?: "?",
            avatarUrl = resolveMediaUrl(dto.avatarUrl),
            bio = dto.bio.trim().takeIf { it.isNotEmpty() },
            posts = dto.postsCount.toString(),
            followers = dto.followersCount.toString(),
            following = dto.followingCount.toString(),
            isModerator = dto.isModerator,
            postCount = dto.postsCount,
        )
    }

    fun mapAuthorProfile(dto: FeedProfileDto): AuthorProfileUiData {
        // Reuses mapProfile so that names, handle, avatar and bio follow the same fallbacks in
        // both profile views.
        val base = mapProfile(dto)
        return AuthorProfileUiData(
            userHash = dto.userHash,
            displayName = base.displayName,
            handle = base.handle,
            username = base.username,
            avatarLetter = base.avatarLetter,
            avatarUrl = base.avatarUrl,
            avatarColor = dto.avatarColor?.trim().orEmpty().ifBlank { "#7c3aed" },
            bio = base.bio,
            posts = base.posts,
            followers = dto.followersCount.toString(),
            following = dto.followingCount.toString(),
            isModerator = base.isModerator,
            postCount = base.postCount,
            isSelf = dto.isSelf,
            isFollowing = dto.isFollowing,
            followsAvailable = dto.followsAvailable,
            canMessageDirect = !dto.isSelf && dto.dmFilter == 0,
        )
    }
}
