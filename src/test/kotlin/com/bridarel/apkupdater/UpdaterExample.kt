package com.bridarel.apkupdater

import android.content.pm.Signature
import android.content.pm.SigningInfo
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: does Expo's runtime part under Robolectric and calls the module's functions in the
 * order the JavaScript side does. Run as `mvn -q test -Dtest=UpdaterExample -Durl=... -Dsize=...`.
 */
@RunWith(RobolectricTestRunner::class)
class UpdaterExample {
  @Test
  fun run() {
    val module = startModule()
    val app = shadowOf(RuntimeEnvironment.getApplication())
    fun call(function: String, vararg args: Any?) = try {
      module.call(function, *args).also { println("$function -> $it") }
    } catch (error: Exception) {
      println("$function -> ${error.javaClass.simpleName}: ${error.message}")
    }.also {
      generateSequence { app.nextStartedActivity }.forEach { println("  started ${it.action} ${it.data} flags 0x${Integer.toHexString(it.flags)}") }
    }
    println("module ${module.name}")
    call("getInstalledVersionCode")
    call("canRequestPackageInstalls")
    val download = call("downloadApk", "example-request-0001", System.getProperty("url"), System.getProperty("size").toLong())
    val path = (download as? Map<*, *>)?.get("relativePath") ?: return
    call("inspectApk", path)
    call("requestInstall", path)
    call("openUnknownSourcesSettings")
    call("discardApk", path)
  }
}

/**
 * Expo's runtime part: creates the module that expo-module.config.json lists and hands it the
 * app's Context. The installed app, which Robolectric gives no signer, is signed by the test key.
 */
fun startModule(): ModuleDefinition {
  val config = JSONObject(File("expo-module.config.json").readText())
  val module = Class.forName(config.getJSONObject("android").getJSONArray("modules").getString(0)).getConstructor().newInstance() as Module
  val context = RuntimeEnvironment.getApplication()
  module.appContext = AppContext(context)
  val signer = Signature(File("src/test/resources/signer.der").readBytes())
  shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = SigningInfo(3, listOf(signer), null, null)
  return module.definition()
}
