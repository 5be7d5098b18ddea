/*
 * Prepares React Native's native code at start-up. SoLoader is set up with the merged library
 * mapping first, because DefaultNewArchitectureEntryPoint.load() then loads the New Architecture's
 * libraries through SoLoader.
 */
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/** Loads React Native, as React Native's Gradle plugin would generate it; the app runs the New Architecture only. */
object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {
    SoLoader.init(context, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
  }
}
