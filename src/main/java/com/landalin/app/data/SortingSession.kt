/*
 * Runs a swipe-sorting session over assets of any type, using the supplied id and isVideo
 * functions to identify assets and to filter out videos. A queue (assets) has a cursor (index):
 * decide records an action and advances it, undo steps back, and markForDeletion and keep rewrite
 * decisions. completeFinalization removes deleted assets and clears the decisions. reviewedIds
 * outlives each batch, so startNew, restore, replaceRemainder and continueWith skip assets that
 * have already been decided. snapshot and restore convert the state to an id-only form and back.
 */
package com.landalin.app.data

class SortingSession<T>(
    private val id: (T) -> String,
    private val isVideo: (T) -> Boolean,
) {
    var assets: List<T> = emptyList()
        private set
    var index: Int = 0
        private set
    var decisions: List<SessionDecision<T>> = emptyList()
        private set
    var isEnded: Boolean = false
        private set
    var hasFinalizedCurrentBatch: Boolean = false
        private set
    var lastFinalizedDeletedCount: Int = 0
        private set
    var lastFinalizedFavoritedCount: Int = 0
        private set
    var reviewedIds: Set<String> = emptySet()
        private set
    var includeVideos: Boolean = false
        private set

    /**
     * Maps each id to the latest instance passed to register, in first-insertion order; only
     * startNew and restore clear it, and isReviewCycleExhausted checks against it.
     */
    private val catalog = linkedMapOf<String, T>()

    val current: T?
        get() = assets.getOrNull(index)

    val pendingTrash: List<T>
        get() = decisions
            .filter { it.action == SwipeAction.Trash }
            .map(SessionDecision<T>::asset)
            .distinctBy(id)

    val pendingFavorites: List<T>
        get() {
            // Trash takes precedence, so an asset with both kinds of decision is listed only under
            // pendingTrash.
            val pendingTrashIds = pendingTrash.map(id).toSet()
            return decisions
                .filter { it.action == SwipeAction.Favorite }
                .map(SessionDecision<T>::asset)
                .filterNot { id(it) in pendingTrashIds }
                .distinctBy(id)
        }

    /**
     * The summary appears after finalizing, after end, or when the queue has run out while
     * decisions are still pending.
     */
    val shouldShowSummary: Boolean
        get() = hasFinalizedCurrentBatch || isEnded || (current == null && decisions.isNotEmpty())

    val canResumeSorting: Boolean
        get() = isEnded && current != null && !hasFinalizedCurrentBatch

    /**
     * False when the catalog holds no eligible asset, since the check with all would otherwise
     * pass trivially on an empty set.
     */
    val isReviewCycleExhausted: Boolean
        get() = !shouldShowSummary &&
            current == null &&
            eligibleCatalogIds().isNotEmpty() &&
            eligibleCatalogIds().all { it in reviewedIds }

    fun startNew(
        assets: List<T>,
        includeVideos: Boolean,
        clearReviewedHistory: Boolean,
    ) {
        catalog.clear()
        register(assets)
        if (clearReviewedHistory) {
            reviewedIds = emptySet()
        }
        this.includeVideos = includeVideos
        // unique keeps the first occurrence of each id; the reviewed filter applies after the
        // optional history reset above.
        this.assets = unique(assets)
            .filter(::isEligible)
            .filterNot { id(it) in reviewedIds }
        index = 0
        decisions = emptyList()
        isEnded = false
        hasFinalizedCurrentBatch = false
        lastFinalizedDeletedCount = 0
        lastFinalizedFavoritedCount = 0
    }

    fun restore(snapshot: SessionSnapshot, availableAssets: List<T>) {
        catalog.clear()
        register(availableAssets)
        includeVideos = snapshot.includeVideos
        val assetsById = catalog.toMap()
        val restoredQueue = snapshot.queueIds.mapNotNull(assetsById::get)
        val missingIds = snapshot.queueIds.filterNot(assetsById::containsKey).toSet()
        // Missing ids shift the saved cursor through SessionLogic.adjustedIndex, and the result is
        // clamped so it can equal the queue size but never exceed it.
        val restoredIndex = SessionLogic.adjustedIndex(
            assetIds = snapshot.queueIds,
            currentIndex = snapshot.index,
            removedIds = missingIds,
        ).coerceIn(0, restoredQueue.size)
        val restoredDecisions = snapshot.decisions.mapNotNull { decision ->
            val asset = assetsById[decision.assetId] ?: return@mapNotNull null
            SessionDecision<T>(asset, decision.action, decision.advancesQueue)
        }
        // Every restored decision counts as reviewed, even if the snapshot's reviewed set lacked
        // it.
        reviewedIds = snapshot.reviewedIds + restoredDecisions.map { id(it.asset) }

        // Without videos, keep everything up to the current item and drop videos after it.
        val cycleQueue = if (includeVideos || restoredIndex >= restoredQueue.size) {
            restoredQueue
        } else {
            // Example: restoredIndex 1 and queue [p1, v1, v2, p2] give [p1, v1] plus [p2], so
            // cycleQueue is [p1, v1, p2].
            restoredQueue.take(restoredIndex + 1) + restoredQueue
                .drop(restoredIndex + 1)
                .filterNot(isVideo)
        }
        val queuedIds = cycleQueue.map(id).toMutableSet()
        val eligibleAvailable = unique(availableAssets)
            .filter(::isEligible)
            .filter { asset ->
                val assetId = id(asset)
                // The reviewed check runs first, so reviewed ids are never added to queuedIds; add
                // returns false for ids already queued, which stops available assets from being
                // appended twice.
                assetId !in reviewedIds && queuedIds.add(assetId)
            }

        assets = cycleQueue + eligibleAvailable
        index = restoredIndex.coerceIn(0, assets.size)
        decisions = restoredDecisions
        isEnded = snapshot.isEnded
        hasFinalizedCurrentBatch = snapshot.hasFinalizedCurrentBatch
        lastFinalizedDeletedCount = snapshot.lastFinalizedDeletedCount
        lastFinalizedFavoritedCount = snapshot.lastFinalizedFavoritedCount
    }

    fun decide(action: SwipeAction): T? {
        val sorted = current ?: return null
        val sortedId = id(sorted)
        // An earlier decision for the same asset is replaced, so each asset has at most one
        // decision and the newest sits last, where undo looks.
        decisions = decisions
            .filterNot { id(it.asset) == sortedId } +
            SessionDecision(sorted, action, advancesQueue = true)
        reviewedIds = reviewedIds + sortedId
        index += 1
        return sorted
    }

    fun undo(): T? {
        // Only queue-advancing decisions can be undone; non-advancing Trash entries from
        // markForDeletion are passed over and left in place.
        val lastDecisionIndex = decisions.indexOfLast(SessionDecision<T>::advancesQueue)
        if (lastDecisionIndex < 0) return null
        val previous = decisions[lastDecisionIndex]
        decisions = decisions.toMutableList().apply { removeAt(lastDecisionIndex) }
        index = (index - 1).coerceAtLeast(0)
        val previousId = id(previous.asset)
        // The id stays reviewed if another decision still refers to the asset.
        if (decisions.none { id(it.asset) == previousId }) {
            reviewedIds = reviewedIds - previousId
        }
        isEnded = false
        hasFinalizedCurrentBatch = false
        return previous.asset
    }

    fun end() {
        isEnded = true
    }

    fun resumeSorting(): Boolean {
        if (!canResumeSorting) return false
        isEnded = false
        return true
    }

    fun markForDeletion(targets: List<T>) {
        register(targets)
        // Duplicate targets collapse to one entry per id; an empty list returns before any state
        // changes.
        val targetItems = unique(targets).associateBy { id(it) }
        if (targetItems.isEmpty()) return
        val targetIds = targetItems.keys
        // Existing decisions for targets switch to Trash but keep their advancesQueue flag, so
        // undo still treats them as before.
        decisions = decisions.map { decision ->
            if (id(decision.asset) in targetIds) {
                decision.copy(action = SwipeAction.Trash)
            } else {
                decision
            }
        }
        val decidedIds = decisions.map { id(it.asset) }.toMutableSet()
        // Targets without a decision get a non-advancing Trash decision, so undo never moves the
        // cursor because of them.
        decisions = decisions + targetItems.values
            .filter { decidedIds.add(id(it)) }
            .map { SessionDecision(it, SwipeAction.Trash, advancesQueue = false) }
        reviewedIds = reviewedIds + targetIds
        // Items before the cursor stay; a targeted current item is removed, and the next item
        // becomes current.
        assets = assets.take(index) + assets.drop(index).filterNot { id(it) in targetIds }
        index = index.coerceAtMost(assets.size)
    }

    /**
     * Does nothing if the id has no decision, and leaves reviewedIds unchanged.
     */
    fun keep(assetId: String) {
        decisions = decisions.map { decision ->
            if (id(decision.asset) == assetId) {
                decision.copy(action = SwipeAction.Skip)
            } else {
                decision
            }
        }
    }

    fun setIncludeVideos(enabled: Boolean) {
        if (includeVideos == enabled) return
        // Turning videos back on adds nothing to the queue; videos come back only through the
        // refill methods.
        includeVideos = enabled
        // The current item stays; only upcoming videos are removed.
        if (!enabled && index < assets.size) {
            assets = assets.take(index + 1) + assets.drop(index + 1).filterNot(isVideo)
        }
    }

    fun replaceRemainder(refreshed: List<T>) {
        register(refreshed)
        // Example: assets [a, b, c] with index 1 keep [a, b]; refreshed [b, d, e] with d reviewed
        // gives [a, b, e].
        val boundedIndex = index.coerceIn(0, assets.size)
        val retained = if (boundedIndex < assets.size) {
            assets.take(boundedIndex + 1)
        } else {
            assets.take(boundedIndex)
        }
        val queuedIds = retained.map(id).toMutableSet()
        val cycleItems = unique(refreshed)
            .filter(::isEligible)
            .filter { id(it) !in reviewedIds && queuedIds.add(id(it)) }
        assets = retained + cycleItems
        index = boundedIndex.coerceAtMost(assets.size)
    }

    fun completeFinalization(
        deletedIds: Set<String>,
        deletedCount: Int,
        favoritedCount: Int,
    ) {
        // The index is adjusted before filtering, because adjustedIndex needs the unfiltered id
        // list.
        index = SessionLogic.adjustedIndex(
            assetIds = assets.map(id),
            currentIndex = index,
            removedIds = deletedIds,
        )
        assets = assets.filterNot { id(it) in deletedIds }
        decisions = emptyList()
        isEnded = false
        hasFinalizedCurrentBatch = true
        // Negative counts are stored as 0.
        lastFinalizedDeletedCount = deletedCount.coerceAtLeast(0)
        lastFinalizedFavoritedCount = favoritedCount.coerceAtLeast(0)
    }

    fun continueWith(availableAssets: List<T>) {
        register(availableAssets)
        isEnded = false
        hasFinalizedCurrentBatch = false
        lastFinalizedDeletedCount = 0
        lastFinalizedFavoritedCount = 0
        // A batch with items left keeps its queue and only clears the finalization state.
        if (index < assets.size) return

        // Seeding the set with reviewed ids makes the filter below drop reviewed assets and
        // duplicates in one pass.
        val queuedIds = reviewedIds.toMutableSet()
        assets = unique(availableAssets)
            .filter(::isEligible)
            .filter { queuedIds.add(id(it)) }
        index = 0
    }

    /**
     * The index is clamped to 0 through the queue size, so restore receives a position inside the
     * saved queue or just past its end.
     */
    fun snapshot(): SessionSnapshot = SessionSnapshot(
        queueIds = assets.map(id),
        index = index.coerceIn(0, assets.size),
        decisions = decisions.map { decision ->
            PersistedDecision(id(decision.asset), decision.action, decision.advancesQueue)
        },
        reviewedIds = reviewedIds,
        includeVideos = includeVideos,
        isEnded = isEnded,
        hasFinalizedCurrentBatch = hasFinalizedCurrentBatch,
        lastFinalizedDeletedCount = lastFinalizedDeletedCount,
        lastFinalizedFavoritedCount = lastFinalizedFavoritedCount,
    )

    /**
     * A later instance with the same id replaces the stored one but keeps its original position.
     */
    private fun register(items: List<T>) {
        items.forEach { catalog[id(it)] = it }
    }

    private fun unique(items: List<T>): List<T> {
        val seen = linkedSetOf<String>()
        return items.filter { seen.add(id(it)) }
    }

    private fun isEligible(asset: T): Boolean = includeVideos || !isVideo(asset)

    /**
     * Eligibility follows the current includeVideos setting, so changing the setting changes this
     * set.
     */
    private fun eligibleCatalogIds(): Set<String> {
        return catalog.values.filter(::isEligible).map(id).toSet()
    }
}
