package `in`.telvidor.samparksetu.news

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RenderNode
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.uimanager.PointerEvents
import com.facebook.react.uimanager.ReactPointerEventsView
import kotlin.math.abs
import kotlin.math.min

/**
 * Folds its content about the horizontal centre line. While folding, the
 * children are recorded once (into a RenderNode on hardware canvases from
 * API 29, otherwise into a bitmap) and drawn as two halves, each rotated about
 * the crease and shaded by how far the fold has gone.
 */
class NewsFoldFrame(context: Context) : FrameLayout(context), ReactPointerEventsView {

    /**
     * Only API 29 and up have a node; `hardware` is false below that, so the `node!!` uses never
     * see null.
     */
    private val node = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        RenderNode("Setu News page")
    } else {
        null
    }
    /**
     * Starts dirty so the first fold draw records the content.
     */
    private var dirty = true

    private val camera = Camera()
    private val matrix = Matrix()
    private val shade = Paint().apply { color = Color.BLACK }
    /**
     * Bitmap filtering smooths the cached image when it is drawn rotated.
     */
    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /** Software fallback bitmap, used when the RenderNode can't be drawn. */
    private var bitmap: Bitmap? = null
    /** Set while recording, so invalidations caused by the recording don't mark the cache dirty. */
    private var recording = false

    // When set, touches reach the children (BOX_NONE); otherwise nothing here takes them (NONE).
    private var interactive = false

    /** Fold progress: 0 = flat; at ±1 or beyond the children are drawn plainly. */
    private var position = 0f

    override val pointerEvents: PointerEvents
        get() = if (interactive) PointerEvents.BOX_NONE else PointerEvents.NONE

    fun setInteractive(interactive: Boolean) {
        this.interactive = interactive
    }

    fun setFoldPosition(value: Float) {
        // An unchanged value skips the redraw.
        if (position == value) return
        // Leaving the fold range frees the cache, because plain drawing does not use it; the next
        // fold draw records again.
        if (abs(value) >= 1f) releaseCache()
        position = value
        invalidate()
    }

    /** Drops the recorded content so the next fold draw records it again. */
    fun releaseCache() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            node?.discardDisplayList()
        }
        bitmap?.recycle()
        bitmap = null
        dirty = true
    }

    override fun onDetachedFromWindow() {
        releaseCache()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The bitmap is only allocated at the size it had when created, so a new size must drop
        // it.
        releaseCache()
    }

    // any descendant invalidation may change pixels, so re-record on the next draw
    override fun onDescendantInvalidated(child: View, target: View) {
        // Children drawn during recording can invalidate themselves; without this guard the cache
        // would be marked dirty again on every frame.
        if (!recording) dirty = true
        super.onDescendantInvalidated(child, target)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // outside the fold range or not laid out: draw normally
        if (abs(position) >= 1f || width == 0 || height == 0) {
            super.dispatchDraw(canvas)
            return
        }

        // A software canvas on API 29+ also takes the bitmap path.
        val hardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && canvas.isHardwareAccelerated

        if (dirty) {
            recording = true
            try {
                if (hardware) {
                    // Safe because `hardware` implies API 29+.
                    node!!.setPosition(0, 0, width, height)
                    val c = node.beginRecording(width, height)
                    try {
                        super.dispatchDraw(c)
                    } finally {
                        // Recording is ended even if a child throws, so the node is not left open.
                        node.endRecording()
                    }
                } else {
                    var bmp = bitmap
                    if (bmp == null) {
                        bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        bitmap = bmp
                    }
                    // A reused bitmap keeps its old pixels, so it is cleared first.
                    bmp.eraseColor(Color.TRANSPARENT)
                    super.dispatchDraw(Canvas(bmp))
                }
                // Cleared only after a complete recording; a throw leaves the cache dirty.
                dirty = false
            } finally {
                recording = false
            }
        }

        // Flat: the cached content is drawn untransformed and unshaded.
        if (position == 0f) {
            if (hardware && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                canvas.drawRenderNode(node!!)
            } else {
                bitmap?.let { canvas.drawBitmap(it, 0f, 0f, imagePaint) }
            }
            return
        }

        // For a height of 800 the crease is at 400. Shade alpha at |position| 0.25 is (0.5 × 0.14
        // × 255).toInt() = 17, and from 0.5 on it stays 35.
        val crease = height / 2f
        // the shade grows with the fold, up to 14% black
        val alpha = (min(1f, abs(position) * 2f) * 0.14f * 255).toInt()

        // the upper half turns for positive positions, the lower half for negative ones
        if (position < 0.5f) {
            // At position 0.25 the upper half tilts −45°; at 0.5 it would be edge-on (−90°), so
            // from there it is not drawn.
            drawFace(canvas, hardware, upper = true, tilt = if (position > 0f) position * -180f else 0f, crease, alpha)
        }
        if (position > -0.5f) {
            // At position −0.25 the lower half tilts 45°; from −0.5 down it is not drawn.
            drawFace(canvas, hardware, upper = false, tilt = if (position < 0f) position * -180f else 0f, crease, alpha)
        }
    }

    /**
     * @param upper the half above the crease
     * @param tilt  rotation about the crease, in degrees
     */
    private fun drawFace(canvas: Canvas, hardware: Boolean, upper: Boolean, tilt: Float, crease: Float, alpha: Int) {
        // Restoring to this count keeps this half's matrix and clip from reaching the other half.
        val save = canvas.save()
        if (tilt != 0f) {
            // Save and restore keep rotations from accumulating across calls on the shared camera.
            camera.save()
            // Camera locations are in inches of 72 pixels, so the eye sits four view heights away
            // (−40 for 720 px) and the perspective scales with the view.
            camera.setLocation(0f, 0f, -height * 4f / 72f)
            camera.rotateX(tilt)
            camera.getMatrix(matrix)
            camera.restore()
            // Moves the pivot from the top-left corner to the crease centre: shift there, rotate,
            // shift back.
            matrix.preTranslate(-width / 2f, -crease)
            matrix.postTranslate(width / 2f, crease)
            canvas.concat(matrix)
        }
        canvas.clipRect(0f, if (upper) 0f else crease, width.toFloat(), if (upper) crease else height.toFloat())

        if (hardware && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            canvas.drawRenderNode(node!!)
        } else {
            bitmap?.let { canvas.drawBitmap(it, 0f, 0f, imagePaint) }
        }
        shade.alpha = alpha
        // The clip limits this full-size rect to the current half.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), shade)
        canvas.restoreToCount(save)
    }

    // ── vertical drags give way to a nested scrollable ──────────────────────
    //
    // While a vertically scrollable child under the finger can still scroll in
    // the drag direction, the parent is asked not to intercept the gesture.

    private var downY = 0f
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /** The scrollable the down landed on, held for the whole gesture. */
    private var nested: View? = null

    /** Never intercepts; only steers whether the parent may intercept. */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                // Raw screen coordinates less the root view's screen position, because the search
                // tests each child's global visible rect, which is in window coordinates.
                val origin = IntArray(2).also { rootView.getLocationOnScreen(it) }
                nested = findScrollable(ev.rawX.toInt() - origin[0], ev.rawY.toInt() - origin[1])
                if (nested != null) parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Until the drag passes the touch slop, the decision made on down stands.
                if (abs(ev.y - downY) > slop) {
                    // the nested view keeps the drag only if it can still scroll that way
                    val forward = ev.y < downY
                    // Direction is measured from the down point. With no scrollable, or one at its
                    // limit that way, the parent may intercept.
                    parent.requestDisallowInterceptTouchEvent(
                        nested?.canScrollVertically(if (forward) 1 else -1) == true,
                    )
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                nested = null
                parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        // Always false, so the children keep receiving the whole gesture.
        return false
    }

    /** The innermost vertically scrollable view under the given window point, if any. */
    private fun findScrollable(x: Int, y: Int): View? {
        val r = Rect()
        fun walk(group: ViewGroup): View? {
            // The last child is drawn on top, so it is tested first.
            for (i in group.childCount - 1 downTo 0) {
                val child = group.getChildAt(i)
                if (!child.getGlobalVisibleRect(r) || !r.contains(x, y)) continue
                // Descendants are searched before the child itself, so the innermost scrollable
                // wins.
                if (child is ViewGroup) walk(child)?.let { return it }
                if (child.canScrollVertically(-1) || child.canScrollVertically(1)) {
                    return child
                }
            }
            return null
        }
        return walk(this)
    }
}
