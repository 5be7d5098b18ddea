// Stand-in, under Robolectric, for the maps and arrays React Native's Arguments makes: those are
// backed by its native library, which cannot load here, so React Native's own JVM ones take their
// place, as in React Native's own JVM tests.
package `in`.telvidor.samparksetu.robolectric

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Only these two methods are replaced; other Arguments methods still run real code.
 */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic
    @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic
    @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()
  }
}
