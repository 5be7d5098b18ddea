/*
 * Builds the React host on first access from the autolinked packages plus the app's InstallSource
 * and Setu news packages. At process start it sets the New Architecture release level, loads React
 * Native, then notifies Expo's lifecycle dispatcher; configuration changes also go to that
 * dispatcher.
 */
package `in`.telvidor.samparksetu

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import `in`.telvidor.samparksetu.installsource.InstallSourcePackage
import `in`.telvidor.samparksetu.news.SetuNewsPackage

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // app-local native packages, added alongside the autolinked ones
          add(InstallSourcePackage())
          add(SetuNewsPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // falls back to STABLE when the name isn't a known ReleaseLevel
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      // "stable".uppercase() is "STABLE", so this returns STABLE; the catch runs only if the name
      // is changed to one that is not a ReleaseLevel.
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // The release level is already assigned when React Native is loaded here.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
