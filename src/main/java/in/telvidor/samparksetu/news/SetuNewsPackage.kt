/*
 * Supplies SetuNewsManager as its only view manager and no native modules, so JavaScript can
 * create SetuNewsPager views; MainApplication appends it to the autolinked package list.
 */
package `in`.telvidor.samparksetu.news

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers the native news pager view manager. */
class SetuNewsPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    emptyList()

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(SetuNewsManager())
}
