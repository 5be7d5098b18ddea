/*
 * Shows React-managed child views as full-screen pages of a vertical ViewPager2, each wrapped in a
 * NewsFoldFrame whose translation, stacking order, alpha and fold are set by a page transformer.
 * Callers change the `pages` list through addPage, removePage and clearPages, and each change is
 * then reported to the adapter, which moves the page view into whichever frame it binds. When a
 * page is selected after the initial page is in place, a "topSetuPageSelected" event is sent to
 * JS, and user drags are reported to React Native as a native gesture. While attached, the window
 * prefers the fastest display mode at the current resolution, and on detach it gets its earlier
 * preference back. dispose unhooks everything and is safe to call more than once.
 */
package `in`.telvidor.samparksetu.news

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.NativeGestureUtil
import kotlin.math.abs

class SetuNewsPager(private val reactContext: ThemedReactContext) : FrameLayout(reactContext) {
  private class PageHolder(val frame: NewsFoldFrame) : RecyclerView.ViewHolder(frame)

  private class PageSelected(
    surfaceId: Int,
    viewTag: Int,
    private val page: Int,
  ) : Event<PageSelected>(surfaceId, viewTag) {
    override fun getEventName() = "topSetuPageSelected"
    /**
     * Returning false means each selection is delivered on its own and never merged with a later
     * one.
     */
    override fun canCoalesce() = false
    override fun getEventData() =
      Arguments.createMap().apply {
        putInt("position", page)
      }
  }

  private val pages = ArrayList<View>()
  private var initialPage = 0
  private var initialApplied = false
  private var foldEnabled = true
  private var disposed = false
  /**
   * Holds a value only while dispatchTouchEvent runs, so onPageScrollStateChanged can hand a real
   * event to notifyNativeGestureStarted, and only when the drag started during touch dispatch.
   */
  private var dispatchedTouch: MotionEvent? = null
  private var nativeGestureActive = false

  /**
   * Holds a value only from a successful mode request in onAttachedToWindow until
   * onDetachedFromWindow.
   */
  private var requestedMode: Int? = null
  private var previousMode = 0
  private var previousRate = 0f

  val pager = ViewPager2(context)
  /**
   * ViewPager2 keeps its pages in an internal RecyclerView, which is its first child.
   */
  private val recycler get() = pager.getChildAt(0) as RecyclerView

  private fun finishNativeGesture(event: MotionEvent) {
    if (!nativeGestureActive) return
    nativeGestureActive = false
    NativeGestureUtil.notifyNativeGestureEnded(this, event)
  }

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    // A new ACTION_DOWN closes any gesture left open by an earlier touch stream before the new one
    // starts.
    if (event.actionMasked == MotionEvent.ACTION_DOWN) finishNativeGesture(event)
    dispatchedTouch = event
    try {
      return super.dispatchTouchEvent(event)
    } finally {
      dispatchedTouch = null
      // The cleanup sits in finally, so the gesture still ends on UP or CANCEL even if a child
      // throws during dispatch.
      if (event.actionMasked == MotionEvent.ACTION_UP ||
        event.actionMasked == MotionEvent.ACTION_CANCEL
      ) {
        finishNativeGesture(event)
      }
    }
  }

  private fun cancelNativeGesture() {
    if (!nativeGestureActive) return
    val time = SystemClock.uptimeMillis()
    // No real event is available on detach or dispose, so a synthetic CANCEL is built for the end
    // notification and recycled afterwards.
    val cancel = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
    try {
      finishNativeGesture(cancel)
    } finally {
      cancel.recycle()
    }
  }

  private val adapter = object : RecyclerView.Adapter<PageHolder>() {
    override fun getItemCount() = pages.size

    override fun onCreateViewHolder(
      parent: ViewGroup,
      viewType: Int,
    ) = PageHolder(NewsFoldFrame(context).apply {
      layoutParams =
        ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT,
        )
    })

    override fun onBindViewHolder(
      holder: PageHolder,
      position: Int,
    ) {
      holder.frame.removeAllViews()
      // A View can have only one parent, so the page is taken out of any frame it was bound to
      // before, or addView would throw.
      val page = pages[position]
      (page.parent as? ViewGroup)?.removeView(page)
      holder.frame.addView(
        page,
        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
      )
      holder.frame.releaseCache()
      // Only the frame showing the current item is interactive, and neighbouring bound pages are
      // not.
      holder.frame.setInteractive(position == pager.currentItem)
    }

    override fun onViewRecycled(holder: PageHolder) {
      holder.frame.setInteractive(false)
      holder.frame.releaseCache()
      holder.frame.removeAllViews()
    }
  }

  private fun updateInteractivePages() {
    // Only frames currently attached to the RecyclerView are visited, and each is matched by its
    // adapter position.
    for (index in 0 until recycler.childCount) {
      val holder = recycler.findContainingViewHolder(recycler.getChildAt(index)) ?: continue
      (holder.itemView as? NewsFoldFrame)?.setInteractive(
        holder.bindingAdapterPosition == pager.currentItem,
      )
    }
  }

  private val callback =
    object : ViewPager2.OnPageChangeCallback() {
      override fun onPageSelected(position: Int) {
        updateInteractivePages()
        // applyInitial calls setCurrentItem before it sets initialApplied, so jumping to the
        // initial page raises no JS event.
        if (!initialApplied || position !in pages.indices || id == NO_ID) return
        UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
          ?.dispatchEvent(
            PageSelected(UIManagerHelper.getSurfaceId(this@SetuNewsPager), id, position),
          )
      }

      override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager2.SCROLL_STATE_DRAGGING &&
          !nativeGestureActive &&
          dispatchedTouch != null
        ) {
          nativeGestureActive = true
          NativeGestureUtil.notifyNativeGestureStarted(this@SetuNewsPager, dispatchedTouch!!)
        }
        // When scrolling settles, interactivity is checked again, since currentItem may have
        // changed during a fling.
        if (state == ViewPager2.SCROLL_STATE_IDLE) updateInteractivePages()
      }
    }

  private val relayout =
    Runnable {
      // The pager is measured and laid out to this view's exact size directly, and the transform
      // is then rerun because translationY depends on each frame's final height.
      if (disposed || !isAttachedToWindow || width <= 0 || height <= 0) return@Runnable
      pager.measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
      )
      pager.layout(0, 0, width, height)
      pager.requestTransform()
    }

  init {
    clipChildren = true

    pager.orientation = ViewPager2.ORIENTATION_VERTICAL
    // One bound page on each side lets the neighbours be drawn while folding.
    pager.offscreenPageLimit = 1
    pager.clipChildren = false
    recycler.clipChildren = false
    recycler.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
    recycler.itemAnimator = null
    recycler.setOnHierarchyChangeListener(object : OnHierarchyChangeListener {
      override fun onChildViewAdded(parent: View, child: View) {}
      override fun onChildViewRemoved(parent: View, child: View) {
        // Finish any pending removal transition so the removed page frame is fully detached
        if (parent == recycler && child is NewsFoldFrame) recycler.endViewTransition(child)
      }
    })
    pager.adapter = adapter
    pager.registerOnPageChangeCallback(callback)
    // ViewPager2 passes 0 for the current page, −1 for the page above and 1 for the page below.
    // Setting translationY to −position × height cancels the pager's own offset, so every frame
    // stacks in place. At 0.3 the frame sits at −0.3h with z 1, and at 0.6 its z drops to 0 so the
    // incoming page draws on top.
    pager.setPageTransformer { page, position ->
      val frame = page as NewsFoldFrame
      if (foldEnabled) {
        frame.translationY = -position * frame.height
        frame.translationZ = if (abs(position) < .5f) 1f else 0f
        frame.alpha = if (abs(position) >= 1f) 0f else 1f
        frame.setFoldPosition(position)
      } else {
        frame.translationY = 0f
        frame.translationZ = 0f
        frame.alpha = 1f
        frame.setFoldPosition(0f)
      }
    }
    addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  val pageCount get() = pages.size

  fun pageAt(index: Int): View = pages[index]

  fun setInitialPage(value: Int) {
    if (initialApplied) return
    // Negative values clamp to 0. A value past the current page count stays pending until addPage
    // brings the count above it.
    initialPage = value.coerceAtLeast(0)
    applyInitial()
  }

  private fun applyInitial() {
    if (initialApplied || initialPage >= pages.size) return
    pager.setCurrentItem(initialPage, false)
    initialApplied = true
    updateInteractivePages()
  }

  fun addPage(
    page: View,
    index: Int,
  ) {
    // The index must be in 0..size, or ArrayList throws before the adapter is notified.
    pages.add(index, page)
    adapter.notifyItemInserted(index)
    applyInitial()
    scheduleLayout()
  }

  fun removePage(index: Int) {
    val removed = pages.removeAt(index)
    (removed.parent as? ViewGroup)?.removeView(removed)
    adapter.notifyItemRemoved(index)
    scheduleLayout()
  }

  fun clearPages() {
    val count = pages.size
    pages.forEach { (it.parent as? ViewGroup)?.removeView(it) }
    pages.clear()
    adapter.notifyItemRangeRemoved(0, count)
  }

  fun goToPage(
    index: Int,
    animated: Boolean,
  ) {
    // Indices out of range are ignored without an error.
    if (index in pages.indices) {
      pager.setCurrentItem(index, animated)
      updateInteractivePages()
    }
  }

  fun setFoldEnabled(value: Boolean) {
    foldEnabled = value
    // This reruns the transformer on the bound pages so the change shows at once.
    pager.requestTransform()
  }

  private fun scheduleLayout() {
    // The pending runnable is removed before posting, so several calls within one frame lead to a
    // single relayout.
    removeCallbacks(relayout)
    if (disposed || !isAttachedToWindow) return
    post(relayout)
  }

  override fun onSizeChanged(
    w: Int,
    h: Int,
    oldw: Int,
    oldh: Int,
  ) {
    super.onSizeChanged(w, h, oldw, oldh)
    scheduleLayout()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    scheduleLayout()
    val activity = reactContext.currentActivity ?: return
    val window = activity.window ?: return
    val display = window.decorView.display ?: return
    val current = display.mode
    // Pick the fastest mode (up to 120 Hz) at the current resolution
    val best = display.supportedModes
      .filter {
        it.physicalWidth == current.physicalWidth &&
          it.physicalHeight == current.physicalHeight &&
          it.refreshRate <= 120.5f
      }
      .maxByOrNull { it.refreshRate } ?: return
    val attrs = window.attributes
    // The earlier preferences are saved so onDetachedFromWindow can restore them.
    previousMode = attrs.preferredDisplayModeId
    previousRate = attrs.preferredRefreshRate
    requestedMode = best.modeId
    attrs.preferredDisplayModeId = best.modeId
    attrs.preferredRefreshRate = best.refreshRate
    window.attributes = attrs
  }

  override fun onDetachedFromWindow() {
    cancelNativeGesture()
    removeCallbacks(relayout)
    val window = reactContext.currentActivity?.window
    if (
      window != null &&
      requestedMode != null &&
      window.attributes.preferredDisplayModeId == requestedMode
    ) {
      window.attributes =
        window.attributes.apply {
          preferredDisplayModeId = previousMode
          preferredRefreshRate = previousRate
        }
    }
    requestedMode = null
    super.onDetachedFromWindow()
  }

  fun dispose() {
    // The native gesture is cancelled before `disposed` is set, and any later call returns at
    // once.
    if (disposed) return
    cancelNativeGesture()
    disposed = true
    removeCallbacks(relayout)
    pager.unregisterOnPageChangeCallback(callback)
    for (index in 0 until recycler.childCount) {
      (recycler.getChildAt(index) as? NewsFoldFrame)?.releaseCache()
    }
    // Detaching the adapter lets the RecyclerView let go of its bound frames.
    pager.adapter = null
    recycler.setOnHierarchyChangeListener(null)
    pages.clear()
  }
}
