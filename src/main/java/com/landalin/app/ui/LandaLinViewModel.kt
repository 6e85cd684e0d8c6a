/*
 * Drives a swipe-based photo and video sorting flow. It loads shuffled media from MediaRepository
 * into a SortingSession, mirrors that session into one UI state flow, and saves a snapshot after
 * changes. Most user actions follow the same order: change the session, copy it into uiState with
 * publishSession, save it with persistSession, and often warm Coil's cache with prefetchAroundTop.
 * Finalizing a round walks a MutationPlan through MediaStore favorite and trash requests, handing
 * each PendingIntent to the UI and resuming in onSystemMutationResult.
 */
package com.landalin.app.ui

import android.app.Application
import android.content.Context
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.ImageLoader
import coil.decode.VideoFrameDecoder
import coil.request.ImageRequest
import com.landalin.app.data.Decision
import com.landalin.app.data.MediaAsset
import com.landalin.app.data.MediaRepository
import com.landalin.app.data.SessionStateStore
import com.landalin.app.data.SharedPreferencesSessionStorage
import com.landalin.app.data.SortLogStore
import com.landalin.app.data.SortingSession
import com.landalin.app.data.SwipeAction
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LandaLinViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MediaRepository(application)
    private val preferences = application.getSharedPreferences("landalin", Context.MODE_PRIVATE)
    /**
     * The log store and the session store share the same preferences file.
     */
    private val logStore = SortLogStore(preferences)
    private val sessionStore = SessionStateStore(SharedPreferencesSessionStorage(preferences))
    /**
     * The session tells assets apart by stableId and spots videos with isVideo; publishSession
     * copies its fields into uiState.
     */
    private val session = SortingSession(
        id = MediaAsset::stableId,
        isVideo = MediaAsset::isVideo,
    )
    private val resolver = application.contentResolver
    /**
     * Shared by loadSession, setIncludeVideos and continueAfterFinalization, so starting any of
     * them cancels a query that is still running.
     */
    private var refreshJob: Job? = null
    /**
     * Set by finalizeRound; launchNextMutation advances it, and completeFinalization, a denial or
     * a failure clears it.
     */
    private var mutationPlan: MutationPlan? = null
    /**
     * Registers the video frame decoder so video URIs render as still frames; it is public so the
     * UI draws from the same cache that the prefetch methods fill.
     */
    val imageLoader: ImageLoader = ImageLoader.Builder(application)
        .components { add(VideoFrameDecoder.Factory()) }
        .crossfade(120)
        .build()

    /**
     * Seeded with the stored sort log so history is available before any session loads.
     */
    private val _uiState = MutableStateFlow(
        LandaLinUiState(
            sortLog = logStore.load(),
        ),
    )
    val uiState: StateFlow<LandaLinUiState> = _uiState.asStateFlow()

    /**
     * Holds a MediaStore PendingIntent for the UI to launch; the UI reports the outcome through
     * onSystemMutationResult, which clears it.
     */
    private val _pendingSystemRequest = MutableStateFlow<PendingSystemRequest?>(null)
    val pendingSystemRequest: StateFlow<PendingSystemRequest?> =
        _pendingSystemRequest.asStateFlow()

    fun start() {
        loadSession(restart = false)
    }

    fun restartReviewCycle() {
        loadSession(restart = true)
    }

    /**
     * With restart true the saved snapshot is ignored and the session clears its reviewed history;
     * with restart false a saved snapshot is resumed when one exists.
     */
    private fun loadSession(restart: Boolean) {
        refreshJob?.cancel()
        _uiState.update { it.copy(isLoading = true, error = null, isRefreshingQueue = false) }
        refreshJob = viewModelScope.launch {
            val restored = if (restart) null else sessionStore.load()
            // A restored snapshot's video choice wins over the current UI toggle.
            val includeVideos = restored?.includeVideos ?: _uiState.value.includeVideos
            runCatching {
                // When a snapshot is restored the query always runs with includeVideos true,
                // whatever the snapshot's own choice was.
                repository.shuffledAssets(includeVideos = restored != null || includeVideos)
            }.onSuccess { assets ->
                if (restored == null) {
                    session.startNew(
                        assets = assets,
                        includeVideos = includeVideos,
                        clearReviewedHistory = restart,
                    )
                } else {
                    session.restore(restored, assets)
                }
                // hasStarted becomes true here, which unlocks persistSession, so the first save
                // happens only after the session holds the loaded assets.
                publishSession { it.copy(hasStarted = true, isLoading = false) }
                persistSession()
                prefetchAroundTop()
            }.onFailure { error ->
                if (error is CancellationException) throw error
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        hasStarted = true,
                        error = "读取相册失败：${error.localizedMessage ?: "未知错误"}",
                    )
                }
            }
        }
    }

    fun setIncludeVideos(enabled: Boolean) {
        // Toggling to the value already set starts no query.
        if (session.includeVideos == enabled) return
        session.setIncludeVideos(enabled)
        publishSession()
        persistSession()
        // With no current card, only the flag is stored and no reshuffle runs.
        if (session.current == null) return

        // Cancel the stale shuffle so rapid toggles use the final choice, but preserve
        // the current asset and decisions so only the remaining queue is rebuilt.
        refreshJob?.cancel()
        _uiState.update { it.copy(isRefreshingQueue = true) }
        refreshJob = viewModelScope.launch {
            runCatching { repository.shuffledAssets(enabled) }
                .onSuccess { assets ->
                    if (session.includeVideos != enabled) return@launch
                    session.replaceRemainder(assets)
                    publishSession { it.copy(isRefreshingQueue = false) }
                    persistSession()
                    prefetchAroundTop()
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    _uiState.update {
                        it.copy(
                            isRefreshingQueue = false,
                            error = "重排相册失败：${error.localizedMessage ?: "未知错误"}",
                        )
                    }
                }
        }
    }

    fun decide(action: SwipeAction) {
        // A null result means the session changed nothing, so state is neither republished nor
        // saved.
        if (session.decide(action) == null) return
        publishSession()
        persistSession()
        prefetchAroundTop()
    }

    fun undo() {
        if (session.undo() == null) return
        publishSession()
        persistSession()
        prefetchAroundTop()
    }

    fun end() {
        session.end()
        publishSession()
        persistSession()
    }

    fun resumeSorting() {
        // When resumeSorting reports false, state is left unchanged.
        if (!session.resumeSorting()) return
        publishSession()
        persistSession()
        prefetchAroundTop()
    }

    fun prefetchReview(assets: List<MediaAsset>, index: Int) {
        // coerceIn on an empty indices range would throw, so an empty list returns first.
        if (assets.isEmpty()) return
        // Clamps the index and prefetches up to three assets on each side. With 10 assets and
        // index 1, positions 0 through 4 load; with 5 assets and index 20, the center becomes 4
        // and positions 1 through 4 load.
        val center = index.coerceIn(assets.indices)
        for (position in (center - 3).coerceAtLeast(0)..(center + 3).coerceAtMost(assets.lastIndex)) {
            val asset = assets[position]
            val request = ImageRequest.Builder(getApplication())
                .data(asset.uri)
                .apply { if (asset.isVideo) decoderFactory(VideoFrameDecoder.Factory()) }
                .size(1600, 2000)
                .memoryCacheKey("review.full.${asset.stableId}")
                .build()
            imageLoader.enqueue(request)
        }
    }

    fun continueAfterFinalization() {
        // The call is ignored unless the current batch has been finalized.
        if (!_uiState.value.hasFinalizedCurrentBatch) return
        // The session first moves on with an empty queue; the shuffle below then fills the
        // remainder through replaceRemainder.
        session.continueWith(emptyList())
        publishSession { it.copy(isLoading = true, error = null) }
        persistSession()

        refreshJob?.cancel()
        val includeVideos = session.includeVideos
        refreshJob = viewModelScope.launch {
            runCatching { repository.shuffledAssets(includeVideos) }
                .onSuccess { assets ->
                    if (session.includeVideos != includeVideos) return@launch
                    session.replaceRemainder(assets)
                    publishSession { it.copy(isLoading = false) }
                    persistSession()
                    prefetchAroundTop()
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = "读取相册失败：${error.localizedMessage ?: "未知错误"}",
                        )
                    }
                }
        }
    }

    fun markForDeletion(assets: List<MediaAsset>) {
        session.markForDeletion(assets)
        publishSession()
        persistSession()
    }

    fun keep(asset: MediaAsset) {
        session.keep(asset.stableId)
        publishSession()
        persistSession()
    }

    fun persistSession(immediately: Boolean = false) {
        // Saving is skipped until a session has loaded, so a blank session never overwrites the
        // stored snapshot.
        if (!_uiState.value.hasStarted) return
        sessionStore.save(session.snapshot(), immediately)
    }

    /**
     * Suspends while the repository looks up neighbors, so callers must run in a coroutine.
     */
    suspend fun neighbors(asset: MediaAsset): List<MediaAsset> =
        repository.neighbors(asset)

    fun finalizeRound() {
        // isWorking blocks a second finalization while a plan is still being applied.
        if (_uiState.value.isWorking) return
        val current = _uiState.value
        // The plan is built from the pending trash and favorites currently held in uiState.
        mutationPlan = MutationPlan(current.pendingTrash, current.pendingFavorites)
        _uiState.update { it.copy(isWorking = true, error = null) }
        launchNextMutation()
    }

    fun onSystemMutationResult(approved: Boolean) {
        _pendingSystemRequest.value = null
        val plan = mutationPlan ?: return
        // On denial the plan is dropped but the session is not touched, so the pending lists
        // remain for another attempt.
        if (!approved) {
            mutationPlan = null
            _uiState.update {
                it.copy(
                    isWorking = false,
                    error = "系统操作已取消，待处理结果已保留。",
                )
            }
            return
        }

        // Approving the favorite request marks favorites as done so the next pass moves to trash;
        // after a trash approval the plan stays as is, because its trash list is already empty.
        mutationPlan = if (!plan.favoriteApplied && plan.favorites.isNotEmpty()) {
            plan.copy(favoriteApplied = true)
        } else {
            plan
        }
        launchNextMutation()
    }

    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    /**
     * Issues at most one system request per call, favorites first and trash second. With 2
     * favorites and 3 trash items, the first call returns the favorite request. After approval,
     * the second call empties plan.trash and returns the trash request, and after that approval
     * the third call finds nothing left and completes. With both lists empty it completes at once.
     */
    private fun launchNextMutation() {
        val plan = mutationPlan ?: return
        runCatching {
            when {
                plan.favorites.isNotEmpty() && !plan.favoriteApplied ->
                    MediaStore.createFavoriteRequest(resolver, plan.favorites.map { it.uri }, true)
                plan.trash.isNotEmpty() -> {
                    // The trash list is cleared before the request is built, so after approval the
                    // next pass completes instead of asking again.
                    mutationPlan = plan.copy(trash = emptyList())
                    MediaStore.createTrashRequest(resolver, plan.trash.map { it.uri }, true)
                }
                else -> null
            }
        }.onSuccess { request ->
            if (request == null) completeFinalization()
            else _pendingSystemRequest.value = PendingSystemRequest(pendingIntent = request)
        }.onFailure { error ->
            mutationPlan = null
            // An exception while building a request abandons the plan, and the session's pending
            // lists stay as they were.
            _pendingSystemRequest.value = null
            _uiState.update {
                it.copy(
                    isWorking = false,
                    error = "处理失败：${error.localizedMessage ?: "未知错误"}",
                )
            }
        }
    }

    /**
     * Counts come from uiState rather than the plan, because the plan's trash list is already
     * empty by now.
     */
    private fun completeFinalization() {
        val finalizedTrash = _uiState.value.pendingTrash
        val finalizedFavorites = _uiState.value.pendingFavorites
        val trashedIds = finalizedTrash.map(MediaAsset::stableId).toSet()
        // record returns the updated log, which is published together with the session below.
        val log = logStore.record(
            entries = _uiState.value.sortLog,
            deletedCount = finalizedTrash.size,
            favoritedCount = finalizedFavorites.size,
        )
        session.completeFinalization(
            deletedIds = trashedIds,
            deletedCount = finalizedTrash.size,
            favoritedCount = finalizedFavorites.size,
        )
        publishSession { it.copy(isWorking = false, sortLog = log) }
        persistSession(immediately = true)
        mutationPlan = null
    }

    /**
     * Copies the displayed session fields into uiState and then applies transform, so a caller's
     * overrides such as isLoading win over the copied values. Decisions are rebuilt as Decision
     * objects from the session's records.
     */
    private fun publishSession(
        transform: (LandaLinUiState) -> LandaLinUiState = { it },
    ) {
        _uiState.update { current ->
            current.copy(
                assets = session.assets,
                index = session.index,
                decisions = session.decisions.map { Decision(it.asset, it.action, it.advancesQueue) },
                includeVideos = session.includeVideos,
                isEnded = session.isEnded,
                hasFinalizedCurrentBatch = session.hasFinalizedCurrentBatch,
                lastFinalizedDeletedCount = session.lastFinalizedDeletedCount,
                lastFinalizedFavoritedCount = session.lastFinalizedFavoritedCount,
                isReviewCycleExhausted = session.isReviewCycleExhausted,
            ).let(transform)
        }
    }

    private fun prefetchAroundTop() {
        // Warm the memory cache for the next few cards in the queue.
        val state = _uiState.value
        // Takes up to ten assets from the current index; at or past the end the list is empty and
        // nothing is queued.
        val upcoming = state.assets
            .drop(state.index)
            .take(10)
        upcoming.forEach { asset ->
            imageLoader.enqueue(
                ImageRequest.Builder(getApplication())
                    .data(asset.uri)
                    .size(1200, 1700)
                    .memoryCacheKey(asset.stableId)
                    .build(),
            )
        }
    }
}
