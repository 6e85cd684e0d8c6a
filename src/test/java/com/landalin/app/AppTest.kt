package com.landalin.app

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.landalin.app.ui.LandaLinUiState
import com.landalin.app.ui.LandaLinViewModel
import com.landalin.app.ui.TutorialPage
import com.landalin.app.ui.TutorialProgressStore
import com.landalin.stubs.MediaStoreStandIn
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Runs MainActivity under Robolectric over the MediaStore stand-in, and reads and acts on the
 * Compose trees of the activity and its dialogs, as a person would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val folder = TemporaryFolder()
    lateinit var store: MediaStoreStandIn
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val model: LandaLinViewModel get() = ViewModelProvider(activity)[LandaLinViewModel::class.java]
    val state: LandaLinUiState get() = model.uiState.value

    @Before
    fun startStore() {
        // The ViewModel factory keeps the first test's Application in a static field: each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        store = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }

    /**
     * Compose's main dispatcher outlives the test; work left queued on it when the looper is reset
     * would stall the next test's app, so the activity closes and its last work runs.
     */
    @After
    fun closeApp() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A small real image (or, named .mp4, a video file) in the store, taken on the given day. */
    fun media(name: String, day: Int = 1): String {
        val file = folder.newFile(name)
        if (name.endsWith(".png")) ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file)
        return store.add(file, takenAtMillis = day * 86_400_000L).toString()
    }

    fun launch(tutorialsSeen: Boolean = true) {
        if (tutorialsSeen) TutorialPage.entries.forEach(TutorialProgressStore(RuntimeEnvironment.getApplication())::markSeen)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    /** A new activity and ViewModel, as after the app was closed. */
    fun restart() {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    /** Lets the main thread, the media query's thread and the animations run. */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 10_000
        while ((!state.hasStarted || state.isLoading || state.isRefreshingQueue) && System.currentTimeMillis() < deadline) {
            looper.idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        repeat(40) {
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(2)
        }
    }

    private fun roots(): List<ViewRootForTest> {
        fun find(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        return (listOf(activity.window.decorView) + dialogs).flatMap(::find).onEach { it.measureAndLayoutForTest() }
    }

    private fun nodes(merged: Boolean): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return roots().flatMap {
            all(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode)
        }
    }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text and content description shown. */
    fun texts(): List<String> = nodes(merged = false).flatMap { it.labels() }

    fun assertShows(vararg expected: String) {
        val shown = texts()
        expected.forEach { assertTrue("'$it' not in $shown", it in shown) }
    }

    fun node(label: String): SemanticsNode = nodes(merged = true).last { label in it.labels() }

    /** Clicks the control labelled label (its text or content description). */
    fun click(label: String) {
        val action = nodes(merged = true).lastOrNull { label in it.labels() && SemanticsActions.OnClick in it.config }
        checkNotNull(action) { "no control '$label' in ${texts()}" }.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Clicks the index-th clickable control that shows no label, such as a thumbnail, counted from the top left. */
    fun clickUnlabelled(index: Int) {
        nodes(merged = true).filter { SemanticsActions.OnClick in it.config && it.labels().isEmpty() }
            .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))[index]
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** A finger put down on the centre of label's node, moved by (dx, dy) and lifted. */
    fun drag(label: String, dx: Float, dy: Float) {
        val root = roots().first().view
        val start = node(label).boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, step: Int) {
            val event = MotionEvent.obtain(down, down + step * 10L, action, start.x + dx * step / 10, start.y + dy * step / 10, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(MotionEvent.ACTION_DOWN, 0)
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, step)
        send(MotionEvent.ACTION_UP, 10)
        settle()
    }

    /** Two fingers put down on either side of the centre of label's node, from px apart, moved until to px apart, and lifted. */
    fun pinch(label: String, from: Float, to: Float) {
        val root = roots().first().view
        val centre = node(label).boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, pointers: Int, step: Int) {
            val spread = from + (to - from) * step / 10
            val properties = Array(pointers) { MotionEvent.PointerProperties().apply { id = it } }
            val coords = Array(pointers) { MotionEvent.PointerCoords().apply { x = centre.x + (it - 0.5f) * spread; y = centre.y; pressure = 1f; size = 1f } }
            val event = MotionEvent.obtain(down, down + step * 10L, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(MotionEvent.ACTION_DOWN, 1, 0)
        send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 0)
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, 2, step)
        send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 10)
        send(MotionEvent.ACTION_UP, 1, 10)
        settle()
    }

    /** A tap is taken once no second one follows within the double-tap timeout, in real time. */
    fun tap(label: String) {
        drag(label, 0f, 0f)
        Thread.sleep(400)
        settle()
    }

    /** The person answers the system prompt that the app launched last. */
    fun answerPrompt(approve: Boolean) {
        val shadow = shadowOf(activity)
        val prompt = checkNotNull(shadow.nextStartedActivity) { "no prompt launched" }
        val request = shadow.lastIntentSenderRequest
        if (approve) store.approve(prompt)
        shadow.callOnActivityResult(request.requestCode, if (approve) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        settle()
    }
}
