// Stand-in for Expo's ApplicationLifecycleDispatcher (npm `expo` ships it only as Kotlin sources that
// need Gradle, the NDK and expo-modules-core). It hands the application's creation and configuration
// changes to the application lifecycle listeners of the Expo module packages the app links; the one
// linked here, expo-splash-screen, registers none, so there is nobody to call.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
