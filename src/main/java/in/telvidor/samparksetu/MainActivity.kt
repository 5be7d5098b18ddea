package `in`.telvidor.samparksetu

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Registered before super.onCreate, so the splash screen is in place before the activity
    // creates any content.
    SplashScreenManager.registerOnActivity(this)
    // saved instance state is deliberately not restored
    super.onCreate(null)

    // Among the display modes at the current resolution, prefer the one whose
    // refresh rate is closest to 60Hz, and ask for 60Hz. Activity.getDisplay exists from API 30;
    // older versions read the window manager's default display.
    @Suppress("DEPRECATION")
    val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display else windowManager.defaultDisplay
    val closest = current?.let { d ->
      d.supportedModes
        ?.filter { it.physicalWidth == d.mode?.physicalWidth && it.physicalHeight == d.mode?.physicalHeight }
        ?.minByOrNull { Math.abs(it.refreshRate - 60f) }
    }
    val attrs = window.attributes
    // closest is null when there is no display or no mode matches the current resolution; then
    // only the refresh rate is requested.
    if (closest != null) attrs.preferredDisplayModeId = closest.modeId
    attrs.preferredRefreshRate = 60f
    // The attributes are written back, since editing the returned params alone does not update the
    // window.
    window.attributes = attrs
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  // On API 30 and below, back sends the app to the background instead of
  // finishing the root activity, falling back to the default when that fails.
  override fun invokeDefaultOnBackPressed() {
      // R is API 30. moveTaskToBack(false) only succeeds for the task's root activity and returns
      // false otherwise.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          if (!moveTaskToBack(false)) {
              super.invokeDefaultOnBackPressed()
          }
          return
      }

      // From API 31 on, the default handling always applies.
      super.invokeDefaultOnBackPressed()
  }
}
