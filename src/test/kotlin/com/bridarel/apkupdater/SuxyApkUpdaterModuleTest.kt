/*
 * Robolectric tests that call the module's functions by name against a local HTTPS server, which
 * answer() drives per path. The server serves the test APK and can also redirect, fail, or hold
 * the body partway through. The two latches let a test act while a download is in flight. The
 * tests check returned maps, started intents and the files left in the cache's suxy-updates
 * folder. The request counter shows which refusals happen before any network use, and stop()
 * releases held answers after each test.
 */
package com.bridarel.apkupdater

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SuxyApkUpdaterModuleTest {
  /**
   * startModule also makes the installed app's signer the test key, which inspectApk reports as
   * installedCertificateSha256.
   */
  private val module = startModule()
  private val app = RuntimeEnvironment.getApplication()
  private val apk = File("src/test/resources/update.apk").readBytes()
  /**
   * Counts every exchange served, so a test can assert that bad inputs never reached the network.
   */
  private val requests = AtomicInteger()
  /**
   * Has a count of 1, so it opens as soon as the first held body has flushed its first 1000 bytes.
   */
  private val sent = CountDownLatch(1)
  /**
   * Shared by every held answer; a test or stop() counts it down to let them finish.
   */
  private val release = CountDownLatch(1)
  /**
   * Port 0 lets the system pick a free port, which url() reads back from server.address.
   */
  private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    val keys = KeyStore.getInstance("PKCS12").apply { load(File("src/test/resources/apkhost.p12").inputStream(), "apkhost".toCharArray()) }
    val managers = KeyManagerFactory.getInstance("PKIX").apply { init(keys, "apkhost".toCharArray()) }.keyManagers
    // Only key managers are given, so the server presents the certificate from apkhost.p12 and
    // asks nothing of the client.
    httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers, null, null) })
    // A cached pool lets other requests run while a held answer blocks its thread, for example the
    // second download in the cancel test.
    executor = Executors.newCachedThreadPool()
    createContext("/", ::answer)
    start()
  }

  /**
   * The update host: /rN redirects N times (relatively) to the APK; /hold, with its length, and
   * /chunked, without, send 1000 bytes of it and the rest once released.
   */
  private fun answer(exchange: HttpExchange) = exchange.use {
    requests.incrementAndGet()
    val path = it.requestURI.path
    // For /r3 this gives 3, for /r0 it gives 0, and for /hold or /chunked it gives null.
    val hops = path.removePrefix("/r").toIntOrNull()
    // The relative target steps down one hop at a time, so /r3 goes to /r2, then /r1, then /r0.
    // /away points to another host.
    val location = if (hops != null && hops > 0) "r${hops - 1}" else if (path == "/away") "https://example.org/r0" else null
    location?.let { value -> it.responseHeaders.add("Location", value) }
    when {
      // /bare is a 302 with no Location header; -1 means no body.
      location != null || path == "/bare" -> it.sendResponseHeaders(302, -1)
      path == "/missing" -> it.sendResponseHeaders(404, -1)
      else -> {
        // A length of 0 makes the server use chunked encoding, so /chunked declares no
        // Content-Length.
        it.sendResponseHeaders(200, if (path == "/chunked") 0 else apk.size.toLong())
        // Only /r0 sends its whole body at once; every other path that reaches here holds after
        // 1000 bytes.
        val held = if (hops == 0) 0 else 1000
        it.responseBody.apply { write(apk, 0, held) }.flush()
        if (held > 0) {
          sent.countDown()
          release.await()
        }
        it.responseBody.write(apk, held, apk.size - held)
      }
    }
  }

  @After
  fun stop() {
    // Frees any handler still waiting on release; stop(0) does not wait for open exchanges.
    release.countDown()
    server.stop(0)
  }

  /**
   * Tests pass other hosts to probe the module's host check.
   */
  private fun url(path: String, host: String = "apkhost.example") = "https://$host:${server.address.port}/$path"

  private fun download(path: String, size: Int = apk.size, id: String = "request-0123456789") = module.call("downloadApk", id, url(path), size.toLong()) as Map<*, *>

  /**
   * orEmpty makes a missing folder read as no files.
   */
  private fun files() = File(app.cacheDir, "suxy-updates").list().orEmpty().toList()

  private fun started() = shadowOf(app).nextStartedActivity

  /**
   * Lower-case hex, the form the module's sha256 and certificate fields are compared in.
   */
  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  @Test
  fun getInstalledVersionCodeAnswersTheManifests() = assertEquals(7L, module.call("getInstalledVersionCode"))

  @Test
  fun canRequestPackageInstallsAnswersAsTheDevice() {
    // Both values are checked, so a constant answer would fail.
    for (allowed in listOf(true, false)) {
      shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)
      assertEquals(allowed, module.call("canRequestPackageInstalls"))
    }
  }

  @Test
  fun openUnknownSourcesSettingsStartsTheSystemScreen() {
    module.call("openUnknownSourcesSettings")
    val intent = started()
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
    assertEquals(Uri.parse("package:com.bridarel.mobile"), intent.data)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
  }

  @Test
  fun downloadApkSavesTheBody() {
    val result = download("r0")
    val name = result["relativePath"] as String
    // Names are 32 lower-case hex digits plus .apk.
    assertTrue(name.matches(Regex("[0-9a-f]{32}\\.apk")))
    assertEquals(apk.size.toLong(), result["sizeBytes"])
    assertEquals(sha256(apk), result["sha256"])
    // Only the saved APK remains in the folder.
    assertEquals(listOf(name), files())
  }

  @Test
  fun cancelDownloadStopsOneInFlightWhoseIdIsThenFree() {
    val error = arrayOfNulls<Throwable>(1)
    // Runs on its own thread because /hold blocks until release opens.
    val running = thread { error[0] = runCatching { download("hold") }.exceptionOrNull() }
    sent.await()
    // The same default id is refused while its first download is still running.
    assertThrows(InvalidDownloadException::class.java) { download("r0") }
    module.call("cancelDownload", "request-0123456789")
    release.countDown()
    running.join()
    assertTrue(error[0] is CancelledDownloadException)
    assertEquals(listOf<String>(), files())
    download("r0")
  }

  @Test
  fun discardApkDeletesTheFile() {
    val name = download("r0")["relativePath"]
    assertEquals(true, module.call("discardApk", name))
    assertEquals(listOf<String>(), files())
    // A second discard of the same name answers false instead of throwing.
    assertEquals(false, module.call("discardApk", name))
  }

  @Test
  fun inspectApkAnswersItsPackageAndSigners() {
    val signer = sha256(File("src/test/resources/signer.der").readBytes())
    val expected = mapOf("applicationId" to "com.bridarel.sample", "versionCode" to 42L, "certificateSha256" to signer, "installedCertificateSha256" to signer)
    assertEquals(expected, module.call("inspectApk", download("r0")["relativePath"]))
  }

  @Test
  fun requestInstallHandsTheApkToTheInstaller() {
    val name = download("r0")["relativePath"]
    module.call("requestInstall", name)
    val intent = started()
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.action)
    assertEquals(Uri.parse("content://com.bridarel.mobile.suxyupdates/suxy_updates/$name"), intent.data)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
  }

  @Test
  fun downloadApkRefusesBadInputsBeforeAnyRequest() {
    // Cases in order: id too short, id too long, id with a '.', size 0, size too large, http
    // scheme, other host, user info, fragment, and no scheme.
    val cases = listOf(
      Triple("short-012345678", url("r0"), apk.size),
      Triple("a".repeat(81), url("r0"), apk.size),
      Triple("request.0123456789", url("r0"), apk.size),
      Triple("request-0123456789", url("r0"), 0),
      Triple("request-0123456789", url("r0"), 262144001),
      Triple("request-0123456789", url("r0").replace("https", "http"), apk.size),
      Triple("request-0123456789", url("r0", "example.org"), apk.size),
      Triple("request-0123456789", url("r0", "user@apkhost.example"), apk.size),
      Triple("request-0123456789", url("r0#part"), apk.size),
      Triple("request-0123456789", "apkhost.example/r0", apk.size),
    )
    for ((id, url, size) in cases) {
      assertThrows(url, InvalidDownloadException::class.java) { module.call("downloadApk", id, url, size.toLong()) }
    }
    assertEquals(0, requests.get())
    assertEquals(listOf<String>(), files())
    // 80 characters is accepted, and an upper-case host still matches, so the host is compared
    // without case.
    module.call("downloadApk", "a".repeat(80), url("r0", "WWW.APKHOST.EXAMPLE"), apk.size.toLong())
  }

  @Test
  fun downloadApkRefusesBadAnswers() {
    // Cases in order: 404, a 302 without Location, a redirect off-host, four redirects, a declared
    // length against a smaller expected size, a chunked body longer than expected, and a body
    // shorter than expected.
    for ((path, size) in listOf("missing" to apk.size, "bare" to apk.size, "away" to apk.size, "r4" to apk.size, "hold" to 1000, "chunked" to 999, "r0" to apk.size + 1)) {
      assertThrows(path, InvalidDownloadException::class.java) { download(path, size) }
    }
    assertEquals(listOf<String>(), files())
    // Three redirects are accepted where four were refused.
    download("r3")
  }

  @Test
  fun pathsMustNameADownloadedApk() {
    // A well-formed name with no file behind it.
    val missing = "0123456789abcdef".repeat(2) + ".apk"
    for (function in listOf("discardApk", "inspectApk", "requestInstall")) {
      // Upper-case hex and a parent path are refused by all three functions.
      for (path in listOf(missing.replace("abc", "ABC"), "../x.apk")) {
        assertThrows(path, InvalidUpdatePathException::class.java) { module.call(function, path) }
      }
    }
    for (function in listOf("inspectApk", "requestInstall")) {
      assertThrows(InvalidUpdatePathException::class.java) { module.call(function, missing) }
    }
    // For a well-formed name with no file, discardApk answers false, where the other two throw.
    assertEquals(false, module.call("discardApk", missing))
  }

  @Test
  fun inspectApkAcceptsOnlyAnApkWithOneSigner() {
    val name = download("r0")["relativePath"] as String
    for (content in listOf("not an apk".toByteArray(), File("src/test/resources/two-signers.apk").readBytes())) {
      // Overwriting keeps the name valid, so only the content check can fail.
      File(app.cacheDir, "suxy-updates/$name").writeBytes(content)
      assertThrows(InvalidApkException::class.java) { module.call("inspectApk", name) }
    }
  }
}
