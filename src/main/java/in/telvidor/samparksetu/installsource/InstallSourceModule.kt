package `in`.telvidor.samparksetu.installsource

import android.os.Build
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * Exposes the name of the package that installed the app as the
 * `installerPackageName` constant, or null when it can't be determined.
 */
class InstallSourceModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName() = "InstallSource"

    override fun getConstants(): MutableMap<String, Any?> {
        val installer: String? = try {
            // API 30 and up read the install source info; older releases use the deprecated
            // installer lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager
                    .getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
        } catch (_: Exception) {
            // Any lookup failure yields null, the same value reported when no installer is
            // recorded.
            null
        }
        // The key is always present, even when its value is null.
        return mutableMapOf("installerPackageName" to installer)
    }
}
