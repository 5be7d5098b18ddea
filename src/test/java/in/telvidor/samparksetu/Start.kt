/*
 * Drives the real app objects step by step and then plays React's part by hand. It reads the
 * InstallSource module's constants, then builds a SetuNewsPager through its view manager and fills
 * it with text pages. It lays the pager out over the root view and moves to the last page.
 * Page-selected events come back through the host's jsEventListeners and are printed. Last, it
 * draws the whole window into target/start.png so the result can be looked at.
 */
package `in`.telvidor.samparksetu

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import expo.modules.StandInReactHost
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android would, under Robolectric: MainApplication, then MainActivity up to
 * resumed. Then it does what the app's JavaScript would do for its `main` component, through the
 * packages the app registered with its React host. Not a test: `mvn test -Dtest=Start
 * [-Dpages='First|Second|Third']` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
  @Test
  fun start() {
    // The lifecycle steps are called one by one instead of setup(), which would also make the
    // window visible; visible() is held back below until the pager is in place.
    val controller = Robolectric.buildActivity(MainActivity::class.java).create().start().postCreate(null).resume()
    val activity = controller.get()
    val host = (activity.application as MainApplication).reactHost as StandInReactHost
    val context = host.currentReactContext as ReactApplicationContext
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    // React Native's module registry: lazy packages answer by name, the others list their modules.
    val installSource =
      host.packages.firstNotNullOf { p ->
        p.getModule("InstallSource", context)
          ?: p.takeIf { it !is BaseReactPackage }?.createNativeModules(context)?.find { it.name == "InstallSource" }
      } as BaseJavaModule
    // The printed value is null when no installer is recorded; firstNotNullOf above throws if no
    // package offers the module.
    println("InstallSource.installerPackageName: ${installSource.constants!!["installerPackageName"]}")

    // StandInReactHost hands each dispatched event to this listener at once, so the setPage below
    // prints its position before the screenshot is taken.
    host.jsEventListeners.add { name, data ->
      if (name == "topSetuPageSelected") println("onPageSelected: ${data!!.getInt("position")}")
    }
    // first() throws if no package makes a manager named SetuNewsPager; the cast to the generic
    // manager type is unchecked.
    @Suppress("UNCHECKED_CAST")
    val manager =
      host.packages.flatMap { it.createViewManagers(context) }.first { it.name == "SetuNewsPager" }
        as ViewGroupManager<ViewGroup>
    // Surface id 1 and module main match the activity's root surface, as the host numbers surfaces
    // from 1; the 2 passed to createView is the pager's view tag.
    val themed = ThemedReactContext(context, activity, "main", 1)
    val props = ReactStylesDiffMap(JavaOnlyMap.of("initialPage", 0, "foldEnabled", true))
    val pager = manager.createView(2, themed, props, null, null)
    root.addView(pager, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    // -Dpages is split on '|' and blank entries are dropped, so 'A||B' gives two pages; if nothing
    // is left, three default pages are used.
    val texts = System.getProperty("pages", "").split('|').filter { it.isNotBlank() }
      .ifEmpty { listOf("Page one", "Page two", "Page three") }
    texts.forEachIndexed { index, text ->
      manager.addView(pager, TextView(activity).apply {
        this.text = text
        textSize = 32f
        gravity = Gravity.CENTER
        setTextColor(Color.BLACK)
        // Hues spread evenly round the colour wheel: with three pages they are 0, 120 and 240
        // degrees, at a quarter saturation.
        setBackgroundColor(Color.HSVToColor(floatArrayOf(index * 360f / texts.size, .25f, 1f)))
      }, index)
    }
    // The window shows once React's first content is in place, as the splash screen waits for it.
    controller.visible()
    // React's renderer lays its views out itself: the pager fills the root view.
    pager.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
    // Without this explicit measure and layout the pager would have no size, since no renderer
    // lays it out here.
    pager.layout(0, 0, root.width, root.height)
    // Moves to the last page, which is index 2 with the default texts.
    manager.receiveCommand(pager, "setPage", JavaOnlyArray.of(texts.size - 1, false))
    // Runs the main looper's pending work, so the page change settles before the window is drawn.
    shadowOf(Looper.getMainLooper()).idle()

    val screen = activity.window.decorView
    // GraphicsMode NATIVE makes Robolectric really draw, so the bitmap holds the rendered window.
    val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
    screen.draw(Canvas(bitmap))
    // The path is relative to the working directory, which is the project folder under mvn; the
    // target folder must exist or opening the stream fails.
    val file = File("target/start.png")
    // PNG is lossless, so the quality value 100 has no effect.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screen: ${file.absolutePath}")
  }
}
