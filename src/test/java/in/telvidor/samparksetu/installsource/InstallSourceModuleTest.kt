/*
 * Checks the installerPackageName constant that the InstallSource module gives JavaScript. Each
 * test sets up Robolectric's package manager and then builds the module fresh from the app's own
 * InstallSourcePackage. The constant is the recorded installer, or null when there is none or the
 * lookup fails. Before API 30 the value comes from the older installer lookup.
 */
package `in`.telvidor.samparksetu.installsource

import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.StandInReactHost
import `in`.telvidor.samparksetu.MainApplication
import `in`.telvidor.samparksetu.onApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallSourceModuleTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  /** The InstallSource module's constants, as the app's React host gives them to JavaScript. */
  private fun constants(): Map<String, Any?> {
    val host = app.reactHost as StandInReactHost
    val context = host.currentReactContext as ReactApplicationContext
    // single() fails unless exactly one InstallSourcePackage is registered and it makes exactly
    // one module with that name.
    val module = host.packages.filterIsInstance<InstallSourcePackage>().single()
      .createNativeModules(context).single { it.name == "InstallSource" } as BaseJavaModule
    return module.constants!!
  }

  @Test
  fun installerPackageNameIsTheRecordedInstaller() {
    // The arguments are the package, then its initiating installer, then its installing one.
    shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, "com.android.vending")
    assertEquals("com.android.vending", constants()["installerPackageName"])
  }

  @Test
  fun installerPackageNameIsNullWhenNoneIsRecordedOrTheLookupFails() {
    // The key is present even when its value is null.
    assertTrue(constants().containsKey("installerPackageName"))
    assertNull(constants()["installerPackageName"])
    // With the app's own package gone the lookup fails, and the module still gives null instead of
    // throwing.
    shadowOf(app.packageManager).removePackage(app.packageName)
    assertNull(constants()["installerPackageName"])
  }

  @Test
  fun beforeApi30TheInstallerLookupIsUsed() {
    @Suppress("DEPRECATION")
    app.packageManager.setInstallerPackageName(app.packageName, "com.example.store")
    assertEquals("com.example.store", onApi(29) { constants()["installerPackageName"] })
  }
}
