/*
 * Builds one puzzle controller per crossword on a spread page, stacks their views in a single
 * container and attaches that container to the host spread as an auxiliary view. The container's
 * layout and clear-focus callbacks are relayed to every controller. When one controller reports
 * focus, the others are cleared, so at most one puzzle is focused at a time. The first typed
 * character is forwarded to the callback. updateLayout must run after construction so the
 * container gets a frame and scale, and invalidate detaches the container and drops the
 * controllers.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.reader.model.Size
import fi.selbenix.maggio.reader.view.AuxiliaryView
import fi.selbenix.maggio.reader.view.SpreadView
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PageViewPuzzlesManager(
    hostView: SpreadView,
    pageId: String,
    private val model: CrosswordsPageModel,
    private val screenDensity: Float,
    private val storagePath: String,
    private val userDidStartFillingCrosswordCallback: () -> Unit
) : PuzzleController.PuzzleControllerListener {

    /**
     * Held weakly so the manager does not keep the spread alive; the methods that read it return
     * early once it is gone.
     */
    private val hostView = WeakReference(hostView)
    private var controllers = ArrayList<PuzzleController>()
    /**
     * One single-thread executor is shared by all stores on this page, so their file work runs one
     * task at a time, in submission order.
     */
    private val fileSystemExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var viewContainer: PuzzlesViewContainer? = null

    init {
        // Without a context nothing is created, leaving no controllers and a null container.
        hostView.context?.let { context ->
            val container = PuzzlesViewContainer(context, { updatePuzzlesLayouts() }, { clearFocus() })
            viewContainer = container

            for (puzzle in model.crosswords) {
                // The file name joins the puzzle id and the page id, e.g. "a1" and "p3" give
                // "a1p3", so each puzzle on each page keeps its own saved state.
                val path = File(storagePath, puzzle.id + pageId).absolutePath
                val store = PuzzleStore(path, fileSystemExecutor, UiThreadExecutor)
                val controller = PuzzleController(context, puzzle, screenDensity, store)
                controller.setListener(this)
                controllers.add(controller)
                viewContainer?.addView(controller.view)
            }

            hostView.addAuxiliaryView(AuxiliaryView(container))
        }
    }

    private fun clearFocus() {
        for (controller in controllers) {
            controller.clearFocus()
        }
    }

    private fun updatePuzzlesLayouts() {
        for (controller in controllers) {
            controller.layoutView()
        }
    }

    fun invalidate() {
        val view = hostView.get() ?: return
        view.removeAuxiliaryView(viewContainer)
        viewContainer = null
        controllers.clear()
    }

    override fun onFocusReceived(controller: PuzzleController) {
        for (other in controllers) {
            if (controller !== other) {
                other.clearFocus()
            }
        }
    }

    fun puzzlesDidAppear() {
        for (controller in controllers) {
            controller.didAppear()
        }
    }

    fun updateLayout(pageSize: Size, top: Int, left: Int, width: Int, height: Int) {
        val view = hostView.get() ?: return

        // The container is laid out at the unscaled page size and scaled down to the given frame
        val scaledPageWidth = pageSize.width * screenDensity
        val scaledPageHeight = pageSize.height * screenDensity
        // The scale maps the density-scaled page onto the frame; e.g. a page width of 400 at
        // density 2 is 800 px, and a 400 px frame gives a scale of 0.5.
        val scale = width.toFloat() / scaledPageWidth
        val verticalScale = height.toFloat() / scaledPageHeight
        // Dividing by the scale undoes it, so right ends at left plus the full scaled page width
        // (800 + left in the example), and the scale itself is handed to the auxiliary view below.
        val right = (width.toFloat() * (1.0f / scale)).toInt() + left
        val bottom = (height.toFloat() * (1.0f / verticalScale)).toInt() + top

        viewContainer?.layout(left, top, right, bottom)

        val auxiliaryView = view.getAuxiliaryView(viewContainer)
        if (auxiliaryView == null) {
            Log.warn("Auxiliary view is null.")
            return
        }
        auxiliaryView.setOriginalScale(scale)
        auxiliaryView.setOriginalPosition(left, top)
    }

    override fun userDidEnterFirstCharacter(puzzleController: PuzzleController) {
        userDidStartFillingCrosswordCallback.invoke()
    }
}
