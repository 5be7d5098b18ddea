// Stand-in, under Robolectric, for SoLoader's loading of React Native's native libraries, which are
// built for Android devices and cannot load here. Loading does nothing; React Native's feature flags,
// kept in those libraries, live in React Native's own JVM flag store instead.
package `in`.telvidor.samparksetu.robolectric

import android.content.Context
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    /**
     * Ignores its arguments; only sets up the test flag store.
     */
    @JvmStatic
    @Implementation
    fun init(context: Context, externalSoMapping: ExternalSoMapping?) =
      ReactNativeFeatureFlagsForTests.setUp()

    /**
     * True for every name.
     */
    @JvmStatic
    @Implementation
    fun loadLibrary(shortName: String) = true
  }
}
