/*
 * Checks the app's start-up under Robolectric. MainApplication must build one React host from
 * PackageList's package plus the app's own two. MainActivity must show the main component and ask
 * for a display mode, and back must finish the activity or move the task back depending on the API
 * level. onApi lets a test run code as if on another Android release by rewriting
 * Build.VERSION.SDK_INT for the length of a block. Display modes are set on the default display
 * before launch, because the activity asks for its mode while it starts.
 */
package `in`.telvidor.samparksetu

import android.os.Build
import android.view.Display
import android.view.ViewGroup
import com.facebook.react.ReactRootView
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags
import com.facebook.react.shell.MainReactPackage
import expo.modules.StandInReactHost
import `in`.telvidor.samparksetu.installsource.InstallSourcePackage
import `in`.telvidor.samparksetu.news.SetuNewsPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.util.ReflectionHelpers

/** Runs [block] as if on the given API level. */
fun <T> onApi(level: Int, block: () -> T): T {
  // Keeps the real level for the finally block; without the restore, a failing assertion inside
  // block would leave every later test seeing the faked level.
  val actual = Build.VERSION.SDK_INT
  ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
  try {
    return block()
  } finally {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", actual)
  }
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * setup() runs create, start, postCreate, resume and visible, so the activity comes back resumed
   * with its content in place.
   */
  private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @Test
  fun bootLoadsReactNativeAndBuildsTheHostOnceFromTheAppsPackages() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertTrue(ReactNativeFeatureFlags.enableBridgelessArchitecture())
    val host = app.reactHost
    // Two reads give the very same host, so it is built once and then kept.
    assertSame(host, app.reactHost)
    // Order matters: PackageList's MainReactPackage comes first, then InstallSourcePackage and
    // SetuNewsPackage.
    assertEquals(
      listOf(MainReactPackage::class, InstallSourcePackage::class, SetuNewsPackage::class),
      (host as StandInReactHost).packages.map { it::class },
    )
  }

  @Test
  fun mainScreenLoadsMainAndAsksForTheModeClosestTo60HzAtTheCurrentResolution() {
    // Robolectric's default display is 320x470, so modes 1 and 2 match it and mode 3 does not. 90
    // Hz is 30 Hz away from 60 and 48 Hz only 12, so mode 2 wins, while 60 Hz is still asked as
    // the rate.
    ShadowDisplayManager.setSupportedModes(
      Display.DEFAULT_DISPLAY,
      Display.Mode(1, 320, 470, 90f),
      Display.Mode(2, 320, 470, 48f),
      Display.Mode(3, 640, 940, 60f),
    )
    val activity = launch()
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
    assertEquals("main", root.getJSModuleName())
    assertEquals(2, activity.window.attributes.preferredDisplayModeId)
    assertEquals(60f, activity.window.attributes.preferredRefreshRate)
  }

  @Test
  fun withNoModeAtTheCurrentResolutionOnlyTheRateIsAsked() {
    // The one mode has another resolution, so no mode is chosen; a mode id of 0 means no
    // preference, yet 60 Hz is still requested.
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(3, 640, 940, 60f))
    val attributes = launch().window.attributes
    assertEquals(0, attributes.preferredDisplayModeId)
    assertEquals(60f, attributes.preferredRefreshRate)
  }

  @Test
  fun backFinishesFromApi31() {
    val activity = launch()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backOnApi30MovesTheTaskToBackOrFallsBackToTheDefault() {
    val root = launch()
    // A fresh activity is its task's root, so on API 30 back moves the whole task behind and keeps
    // the activity alive.
    onApi(30) { root.onBackPressed() }
    assertTrue(shadowOf(root).isTaskMovedToBack)
    assertFalse(root.isFinishing)

    val notRoot = launch()
    // Once the activity is not the task's root, the API 30 path falls back to the default
    // handling, which finishes it.
    shadowOf(notRoot).setIsTaskRoot(false)
    onApi(30) { notRoot.onBackPressed() }
    assertFalse(shadowOf(notRoot).isTaskMovedToBack)
    assertTrue(notRoot.isFinishing)
  }
}
