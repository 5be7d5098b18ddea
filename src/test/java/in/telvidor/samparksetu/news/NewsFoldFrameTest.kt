/*
 * Checks NewsFoldFrame, the frame that wraps each page of the news pager and draws its content
 * folded about its middle. halves sets a fold position, draws the frame into a bitmap and samples
 * the centre of its upper and lower half; the tests read what the fold shows this way. Other tests
 * cover a pager drawn mid-swipe between two pages and when the frame records its content again.
 * The last test covers which touches the frame leaves to a scrollable child.
 */
package `in`.telvidor.samparksetu.news

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ScrollView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import expo.modules.StandInReactHost
import `in`.telvidor.samparksetu.MainApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsFoldFrameTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * JUnit makes a new test object for each test, so every test starts with an empty frame and a
   * fresh red content view.
   */
  private val frame = NewsFoldFrame(context)
  private val content = View(context).apply { setBackgroundColor(Color.RED) }

  private fun layOut(view: View, width: Int, height: Int) {
    // Exact measure specs followed by a layout at the origin give the view exactly width by height
    // pixels, as a parent would.
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, width, height)
  }

  /** The upper and the lower half's colour, drawn at [position]. */
  private fun halves(position: Float): List<Int> {
    frame.setFoldPosition(position)
    val bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
    frame.draw(Canvas(bitmap))
    // The samples are at the horizontal centre, a quarter and three quarters down; on a 100-pixel
    // frame that is y 25 and y 75.
    return listOf(bitmap.getPixel(frame.width / 2, frame.height / 4), bitmap.getPixel(frame.width / 2, frame.height * 3 / 4))
  }

  // 14 % black over red
  private val shadedRed = Color.rgb(220, 0, 0)

  @Test
  fun halfwayBetweenPagesTheOldPagesUpperHalfMeetsTheNewPagesLowerHalf() {
    val host = (context as MainApplication).reactHost as StandInReactHost
    val themed = ThemedReactContext(host.currentReactContext as ReactApplicationContext, context, "main", 1)
    val manager = SetuNewsManager()
    // Null props leave the pager at its defaults, under which the fold is on, as
    // scrollAndFoldPropsApplyAtOnce also shows.
    val pager = manager.createView(2, themed, null, null, null)
    manager.addView(pager, content, 0)
    manager.addView(pager, View(context).apply { setBackgroundColor(Color.BLUE) }, 1)
    layOut(pager, 100, 100)
    // A drag of -50 pixels on a 100-pixel-high pager is half a page forward, so the red page and
    // the blue one are each halfway through the fold.
    pager.pager.beginFakeDrag()
    pager.pager.fakeDragBy(-50f)
    val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
    pager.draw(Canvas(bitmap))
    // The old page shows its upper half and the new page its lower half, both shaded: blue 255
    // becomes 220 just as red does.
    assertEquals(listOf(shadedRed, Color.rgb(0, 0, 220)), listOf(bitmap.getPixel(50, 25), bitmap.getPixel(50, 75)))
  }

  @Test
  fun foldDrawsShadedHalvesFlatAtZeroAndPlainFromOne() {
    frame.addView(content)
    layOut(frame, 100, 100)
    // At 0 the page is flat and unshaded. At 0.6 the upper half has folded away and the lower half
    // is shaded, and -0.6 mirrors this. At 1 or beyond, in either direction, the content is drawn
    // plain.
    assertEquals(listOf(Color.RED, Color.RED), halves(0f))
    assertEquals(listOf(Color.TRANSPARENT, shadedRed), halves(0.6f))
    assertEquals(listOf(shadedRed, Color.TRANSPARENT), halves(-0.6f))
    assertEquals(listOf(Color.RED, Color.RED), halves(1f))
    assertEquals(listOf(Color.RED, Color.RED), halves(-1.5f))
  }

  @Test
  fun contentIsRecordedOnceAndAgainAfterAChildOrTheSizeChanges() {
    frame.addView(content)
    layOut(frame, 100, 100)
    // The first folded draw records the content, so the blue set next is not seen at 0.7, because
    // the recording is reused.
    halves(0.6f)
    content.setBackgroundColor(Color.BLUE)
    assertEquals(shadedRed, halves(0.7f)[1])
    // The frame is in no window, so the colour change alone does not reach it; calling this as the
    // view tree would makes the frame record again.
    frame.onDescendantInvalidated(content, content)
    assertEquals(Color.rgb(0, 0, 220), halves(0.7f)[1])
    content.setBackgroundColor(Color.GREEN)
    // A new size, 100 by 120, also makes the frame record again, so green shows without any
    // invalidation.
    layOut(frame, 100, 120)
    assertEquals(Color.rgb(0, 220, 0), halves(0.6f)[1])
  }

  @Test
  fun aScrollableUnderTheFingerKeepsTheDragWhileItCanScrollThatWay() {
    var disallowed: Boolean? = null
    val parent =
      object : FrameLayout(context) {
        override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
          disallowed = disallowIntercept
        }
      }
    // A 1000-pixel child in a 50-pixel ScrollView that sits at its top can scroll down but not up.
    val scroll = ScrollView(context).apply { addView(View(context).apply { minimumHeight = 1000 }) }
    frame.addView(scroll, FrameLayout.LayoutParams(100, 50))
    parent.addView(frame)
    layOut(parent, 100, 100)
    val slop = ViewConfiguration.get(context).scaledTouchSlop
    val time = SystemClock.uptimeMillis()
    // Every event shares one time and x 50, so only the action and y differ between them.
    fun touch(action: Int, y: Float) = frame.onInterceptTouchEvent(MotionEvent.obtain(time, time, action, 50f, y, 0))

    // y 25 lies inside the ScrollView, so on touch down the frame stops its parent from taking the
    // gesture.
    touch(MotionEvent.ACTION_DOWN, 25f)
    assertEquals(true, disallowed)
    // Moving the finger up past the touch slop means scrolling down, which the ScrollView can do,
    // so the parent stays blocked.
    touch(MotionEvent.ACTION_MOVE, 25f - slop - 5)
    assertEquals(true, disallowed)
    // Moving the finger below the start means scrolling up, which it cannot do at the top, so the
    // parent may intercept again.
    touch(MotionEvent.ACTION_MOVE, 25f + slop + 5)
    assertEquals(false, disallowed)
    touch(MotionEvent.ACTION_UP, 25f)
    assertEquals(false, disallowed)

    disallowed = null
    // y 75 is below the 50-pixel ScrollView, so touch down asks nothing and the first move past
    // the slop only allows interception.
    touch(MotionEvent.ACTION_DOWN, 75f)
    assertNull(disallowed)
    touch(MotionEvent.ACTION_MOVE, 75f - slop - 5)
    assertEquals(false, disallowed)
  }
}
