// Stand-in for Expo's ExpoReactHostFactory (npm `expo` ships it only as Kotlin sources that need
// Gradle, the NDK and expo-modules-core's native code; its host starts React Native's native
// runtime, which cannot load here). It hands back the JVM React host of StandInReactHost.kt.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    StandInReactHost(context, packageList)
}
