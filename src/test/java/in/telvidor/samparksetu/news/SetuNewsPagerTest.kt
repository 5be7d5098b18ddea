/*
 * Checks SetuNewsPager as React's renderer would use it: each pager is created and filled through
 * SetuNewsManager from the app's own package, inside a resumed MainActivity. Every
 * topSetuPageSelected event is collected into selected through the host's jsEventListeners, so
 * tests can check what JavaScript would hear. The pager helper builds, attaches, lays out and
 * idles a pager, and frame reaches the NewsFoldFrame of a bound page. The tests cover child
 * management, setPage and initialPage, the scroll and fold props, touch routing, gesture
 * reporting, the display mode asked while attached, and disposal.
 */
package `in`.telvidor.samparksetu.news

import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.PointerEvents
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.RootView
import com.facebook.react.uimanager.ThemedReactContext
import expo.modules.StandInReactHost
import `in`.telvidor.samparksetu.MainActivity
import `in`.telvidor.samparksetu.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class SetuNewsPagerTest {
  /**
   * JUnit builds a new test object per test, so each test gets its own activity and host listener.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
  private val host = (activity.application as MainApplication).reactHost as StandInReactHost
  private val context = host.currentReactContext as ReactApplicationContext
  /**
   * single() requires SetuNewsPackage to make exactly one view manager.
   */
  private val manager =
    host.packages.filterIsInstance<SetuNewsPackage>().single().createViewManagers(context).single() as SetuNewsManager
  private val selected = mutableListOf<Int>()

  init {
    // Events reach this listener as soon as they are dispatched, so checks made right after idle()
    // already see them.
    host.jsEventListeners.add { name, data -> if (name == "topSetuPageSelected") selected += data!!.getInt("position") }
  }

  /** Creates the pager as React's renderer does, with [pages] children, laid out in [parent]. */
  private fun pager(pages: Int, vararg props: Any, parent: ViewGroup = root): SetuNewsPager {
    val themed = ThemedReactContext(context, activity, "main", 1)
    // props are alternating names and values for JavaOnlyMap.of, such as "initialPage", 2; the 2
    // passed before the context is the view tag.
    val pager = manager.createView(2, themed, ReactStylesDiffMap(JavaOnlyMap.of(*props)), null, null)
    // A separate parent is first put under the activity's root, so the pager always ends up inside
    // the window.
    if (parent !== root) root.addView(parent)
    parent.addView(pager)
    repeat(pages) { manager.addView(pager, View(activity), it) }
    // The parent and then the pager are laid out at 320 by 470, the default display size that the
    // mode tests rely on.
    for (view in listOf(parent, pager)) {
      view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY))
      view.layout(0, 0, 320, 470)
    }
    // Runs posted work, such as the adapter binding pages and a pending initial page.
    idle()
    return pager
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun SetuNewsPager.frame(position: Int): NewsFoldFrame {
    // The ViewPager2's first child is its RecyclerView; the !! fails if that page is not bound.
    val recycler = pager.getChildAt(0) as RecyclerView
    return recycler.findViewHolderForAdapterPosition(position)!!.itemView as NewsFoldFrame
  }

  @Test
  fun childrenBecomePagesAndSetPageMovesToOneAndReportsIt() {
    val pager = pager(3)
    // Three pages make index 2 valid; the move and its event complete after idle().
    manager.receiveCommand(pager, "setPage", JavaOnlyArray.of(2, false))
    idle()
    assertEquals(2, pager.pager.currentItem)
    assertEquals(2, selected.last())
  }

  @Test
  fun addingAndRemovingAtAnIndexKeepsCountAndLookUpInStep() {
    val pager = pager(2)
    val inserted = View(activity)
    // Inserting at 1 shifts the old second child to 2. Removing index 0 then brings the inserted
    // view to 0, and the adapter count follows each change.
    manager.addView(pager, inserted, 1)
    assertEquals(3, manager.getChildCount(pager))
    assertSame(inserted, manager.getChildAt(pager, 1))
    manager.removeViewAt(pager, 0)
    assertSame(inserted, manager.getChildAt(pager, 0))
    assertEquals(2, pager.pager.adapter!!.itemCount)
    manager.removeAllViews(pager)
    assertEquals(0, manager.getChildCount(pager))
    assertEquals(0, pager.pager.adapter!!.itemCount)
  }

  @Test
  fun initialPageWaitsForItsPageIsAppliedOnceAndIsNotReported() {
    // initialPage 2 needs a third page, so the pager stays at 0 until one is added. The jump then
    // happens without an event, and a later initialPage is ignored.
    val pager = pager(2, "initialPage", 2)
    assertEquals(0, pager.pager.currentItem)
    manager.addView(pager, View(activity), 2)
    idle()
    assertEquals(2, pager.pager.currentItem)
    assertEquals(emptyList<Int>(), selected)
    manager.updateProperties(pager, ReactStylesDiffMap(JavaOnlyMap.of("initialPage", 0)))
    assertEquals(2, pager.pager.currentItem)
  }

  @Test
  fun setPageIgnoresOtherCommandsArgumentsAndIndexes() {
    val pager = pager(2)
    // Each of these is ignored: a missing second argument, index 2 with only two pages, a negative
    // index, an unknown name and command id 2. Only id 1 acts as setPage.
    manager.receiveCommand(pager, "setPage", JavaOnlyArray.of(1))
    manager.receiveCommand(pager, "setPage", JavaOnlyArray.of(2, false))
    manager.receiveCommand(pager, "setPage", JavaOnlyArray.of(-1, false))
    manager.receiveCommand(pager, "scrollTo", JavaOnlyArray.of(1, false))
    manager.receiveCommand(pager, 2, JavaOnlyArray.of(1, false))
    assertEquals(0, pager.pager.currentItem)
    manager.receiveCommand(pager, 1, JavaOnlyArray.of(1, false))
    assertEquals(1, pager.pager.currentItem)
  }

  @Test
  fun scrollAndFoldPropsApplyAtOnce() {
    val pager = pager(2, "scrollEnabled", false)
    assertFalse(pager.pager.isUserInputEnabled)
    // With the fold on, page 1's frame is pulled up by the pager's 470-pixel height onto page 0
    // and hidden; turning the fold off puts it back at 0 and fully opaque.
    assertEquals(-470f, pager.frame(1).translationY)
    assertEquals(0f, pager.frame(1).alpha)
    manager.updateProperties(pager, ReactStylesDiffMap(JavaOnlyMap.of("foldEnabled", false)))
    assertEquals(0f, pager.frame(1).translationY)
    assertEquals(1f, pager.frame(1).alpha)
    manager.updateProperties(pager, ReactStylesDiffMap(JavaOnlyMap.of("foldEnabled", true)))
    assertEquals(-470f, pager.frame(1).translationY)
  }

  @Test
  fun onlyTheCurrentPageTakesTouches() {
    val pager = pager(2)
    // The current page's frame lets its children take touches but takes none itself; other pages
    // take none at all, and setPage swaps the two.
    assertEquals(PointerEvents.BOX_NONE, pager.frame(0).pointerEvents)
    assertEquals(PointerEvents.NONE, pager.frame(1).pointerEvents)
    manager.receiveCommand(pager, "setPage", JavaOnlyArray.of(1, false))
    idle()
    assertEquals(PointerEvents.NONE, pager.frame(0).pointerEvents)
    assertEquals(PointerEvents.BOX_NONE, pager.frame(1).pointerEvents)
  }

  @Test
  fun aSwipeIsReportedAsANativeGestureFromStartToEnd() {
    val gestures = mutableListOf<String>()
    val gestureRoot =
      object : FrameLayout(activity), RootView {
        override fun onChildStartedNativeGesture(childView: View?, ev: MotionEvent) { gestures += "started" }
        override fun onChildEndedNativeGesture(childView: View, ev: MotionEvent) { gestures += "ended" }
        override fun handleException(t: Throwable) = throw t
      }
    val pager = pager(2, parent = gestureRoot)
    val time = SystemClock.uptimeMillis()
    // Ten moves of 30 pixels, 10 ms apart, swipe up 300 pixels from y 400, well past the touch
    // slop. The start must be reported once, and the end only when the finger lifts.
    var y = 400f
    fun touch(action: Int) = pager.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, 160f, y, 0))
    touch(MotionEvent.ACTION_DOWN)
    repeat(10) {
      y -= 30f
      SystemClock.sleep(10)
      touch(MotionEvent.ACTION_MOVE)
    }
    assertEquals(listOf("started"), gestures)
    touch(MotionEvent.ACTION_UP)
    assertEquals(listOf("started", "ended"), gestures)
  }

  @Test
  fun whileAttachedTheWindowAsksForTheFastestModeUpTo120Hz() {
    // On the 320 by 470 display, modes 1 to 3 match. 144 Hz is above the 120 Hz cap and mode 4 has
    // another resolution, so mode 2 is asked.
    ShadowDisplayManager.setSupportedModes(
      Display.DEFAULT_DISPLAY,
      Display.Mode(1, 320, 470, 60f),
      Display.Mode(2, 320, 470, 120f),
      Display.Mode(3, 320, 470, 144f),
      Display.Mode(4, 640, 940, 120f),
    )
    val before = activity.window.attributes.preferredRefreshRate
    val pager = pager(1)
    assertEquals(2, activity.window.attributes.preferredDisplayModeId)
    assertEquals(120f, activity.window.attributes.preferredRefreshRate)
    // Taking the pager out of the window clears the mode id and restores the rate the activity had
    // asked before.
    root.removeView(pager)
    assertEquals(0, activity.window.attributes.preferredDisplayModeId)
    assertEquals(before, activity.window.attributes.preferredRefreshRate)
  }

  @Test
  fun aDroppedViewIsDisposed() {
    val pager = pager(2)
    // Dropping the view detaches the adapter and clears the pages.
    manager.onDropViewInstance(pager)
    assertNull(pager.pager.adapter)
    assertEquals(0, pager.pageCount)
  }
}
