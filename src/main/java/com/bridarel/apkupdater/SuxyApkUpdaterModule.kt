/*
 * Downloads an APK over HTTPS into a subfolder of the app cache, checks its size, hashes it, reads
 * its package name, version and signer, and hands it to the system installer. downloadApk writes
 * to a randomly named .part file, renames it when complete, and returns that random name as
 * relativePath. discardApk, inspectApk and requestInstall accept only that name form and resolve
 * it inside the same folder. The downloads map links each running download to cancelDownload.
 * Callers use canRequestPackageInstalls and openUnknownSourcesSettings to obtain install
 * permission before requestInstall.
 */
package com.bridarel.apkupdater

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class SuxyApkUpdaterModule : Module() {
  /**
   * Holds a cancel flag per running requestId, from putIfAbsent in downloadApk until its finally
   * block, so cancelDownload for an unknown or finished id changes nothing.
   */
  private val downloads = ConcurrentHashMap<String, AtomicBoolean>()
  /**
   * Evaluated on every access, and throws instead of yielding null when the React context is
   * missing.
   */
  private val context get() = appContext.reactContext
    ?: throw CodedException("Android context is unavailable.")

  override fun definition() = ModuleDefinition {
    Name("SuxyApkUpdater")

    AsyncFunction("getInstalledVersionCode") {
      val info = context.packageManager.getPackageInfo(context.packageName, 0)
      // From API 28 the full long version code is read; before that the int field is widened.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    AsyncFunction("downloadApk") { requestId: String, url: String, expectedSizeBytes: Long ->
      if (!requestId.matches(Regex("^[A-Za-z0-9_-]{16,80}$")) || expectedSizeBytes < 1 || expectedSizeBytes > MAX_APK_SIZE_BYTES) {
        throw InvalidDownloadException()
      }
      val cancelled = AtomicBoolean(false)
      // This throws before the try block, so a rejected duplicate leaves the running download's
      // flag in place.
      if (downloads.putIfAbsent(requestId, cancelled) != null) throw InvalidDownloadException()
      val directory = updateRoot().apply { mkdirs() }
      // Yields 32 hex characters plus ".apk", the only form resolveOwnedUpdatePath accepts.
      val name = UUID.randomUUID().toString().replace("-", "") + ".apk"
      val partFile = File(directory, "$name.part")
      val finalFile = File(directory, name)
      try {
        val digest = MessageDigest.getInstance("SHA-256")
        var nextUrl = validateDownloadUrl(url)
        var connection: HttpURLConnection
        var redirects = 0
        // Redirects are followed manually so every hop is validated against the allowed hosts.
        while (true) {
          connection = (nextUrl.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            instanceFollowRedirects = false
            requestMethod = "GET"
            setRequestProperty("Accept", "application/vnd.android.package-archive")
            setRequestProperty("X-Update-Request-Id", requestId)
          }
          // Any non-3xx status ends the loop, and at most three redirects are followed: a fourth
          // pushes redirects to 4 and throws.
          if (connection.responseCode !in 300..399) break
          val location = connection.getHeaderField("Location") ?: throw InvalidDownloadException()
          connection.disconnect()
          redirects += 1
          if (redirects > 3) throw InvalidDownloadException()
          // Relative Location values resolve against the current URL, and the result must pass the
          // same checks as the first URL.
          nextUrl = validateDownloadUrl(URL(nextUrl, location).toString())
        }
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
          connection.disconnect()
          throw InvalidDownloadException()
        }
        // This is -1 when the server sends no length, which passes this check; the read loop still
        // enforces both limits.
        val contentLength = connection.contentLengthLong
        if (contentLength > expectedSizeBytes || contentLength > MAX_APK_SIZE_BYTES) {
          connection.disconnect()
          throw InvalidDownloadException()
        }
        var sizeBytes = 0L
        connection.inputStream.use { input ->
          FileOutputStream(partFile).use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
              // Cancellation is checked only between reads, so a blocked read finishes or times
              // out before the flag takes effect.
              if (cancelled.get()) throw CancelledDownloadException()
              val read = input.read(buffer)
              if (read < 0) break
              sizeBytes += read
              // The limit is checked before writing, so the part file never holds more than the
              // expected size.
              if (sizeBytes > expectedSizeBytes || sizeBytes > MAX_APK_SIZE_BYTES) throw InvalidDownloadException()
              output.write(buffer, 0, read)
              digest.update(buffer, 0, read)
            }
            // Forces the bytes to storage before the rename below.
            output.fd.sync()
          }
        }
        connection.disconnect()
        // The size must match exactly, so a stream that ends at 1000 of an expected 1024 bytes
        // fails here.
        if (sizeBytes != expectedSizeBytes || !partFile.renameTo(finalFile)) throw InvalidDownloadException()
        mapOf(
          "relativePath" to name,
          "sizeBytes" to sizeBytes,
          "sha256" to digest.digest().joinToString("") { "%02x".format(it) },
        )
      } finally {
        // This block also runs on success, when the part file has already been renamed and delete
        // finds nothing; on failure it removes partial data.
        downloads.remove(requestId)
        partFile.delete()
      }
    }

    AsyncFunction("cancelDownload") { requestId: String -> downloads[requestId]?.set(true) }

    AsyncFunction("discardApk") { relativePath: String ->
      resolveOwnedUpdatePath(relativePath, requireFile = false).delete()
    }

    AsyncFunction("inspectApk") { relativePath: String ->
      val file = resolveUpdateFile(relativePath)
      val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
      // Returns null when the file cannot be parsed as a package, which is reported as
      // InvalidApkException.
      val archive = context.packageManager.getPackageArchiveInfo(file.path, flags) ?: throw InvalidApkException()
      mapOf(
        "applicationId" to archive.packageName,
        "versionCode" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.longVersionCode else archive.versionCode.toLong(),
        "certificateSha256" to certificateSha256(archive),
        "installedCertificateSha256" to installedCertificateSha256(),
      )
    }

    AsyncFunction("canRequestPackageInstalls") {
      // Below API 26 there is no per-app install permission, so true is returned.
      Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()
    }

    AsyncFunction("openUnknownSourcesSettings") {
      // Below API 26 this does nothing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startActivity(
          Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
      }
    }

    AsyncFunction("requestInstall") { relativePath: String ->
      val file = resolveUpdateFile(relativePath)
      // The authority is the package name plus ".suxyupdates", and the read-URI grant lets the
      // installer open the file.
      val uri = FileProvider.getUriForFile(context, "${context.packageName}.suxyupdates", file)
      context.startActivity(
        Intent(Intent.ACTION_INSTALL_PACKAGE, uri).addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION,
        ),
      )
    }
  }

  /**
   * Made canonical so that resolveOwnedUpdatePath can compare parents directly.
   */
  private fun updateRoot() = File(context.cacheDir, "suxy-updates").canonicalFile

  private fun validateDownloadUrl(value: String): URL {
    val url = try {
      URL(value)
    } catch (_: Throwable) {
      throw InvalidDownloadException()
    }
    val host = url.host.lowercase(Locale.ROOT)
    // Requires https, no user info, no fragment, and a host from the fixed set, compared in
    // lowercase.
    if (!(
      url.protocol.lowercase(Locale.ROOT) == "https" &&
        url.userInfo == null &&
        url.ref == null &&
        host in setOf("apkhost.example", "www.apkhost.example")
      )
    ) {
      throw InvalidDownloadException()
    }
    return url
  }

  private fun resolveOwnedUpdatePath(relativePath: String, requireFile: Boolean): File {
    // Allows exactly 32 lowercase hex characters plus ".apk", so no separators or ".." can reach
    // File.
    if (!relativePath.matches(Regex("^[a-f0-9]{32}\\.apk$"))) throw InvalidUpdatePathException()
    val root = updateRoot()
    val file = File(root, relativePath).canonicalFile
    // The canonical parent must equal the canonical root, and inspectApk and requestInstall also
    // require an existing regular file.
    if (file.parentFile != root || (requireFile && !file.isFile)) throw InvalidUpdatePathException()
    return file
  }

  private fun resolveUpdateFile(relativePath: String) = resolveOwnedUpdatePath(relativePath, requireFile = true)

  private fun certificateSha256(info: PackageInfo): String {
    val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // singleOrNull yields null for zero or several signers, so such packages fail with
      // InvalidApkException.
      info.signingInfo?.apkContentsSigners?.singleOrNull()
    } else {
      @Suppress("DEPRECATION")
      info.signatures?.singleOrNull()
    } ?: throw InvalidApkException()
    return sha256(signature.toByteArray())
  }

  private fun installedCertificateSha256(): String {
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
    // Reads the running app's own signer so it can be compared with the archive's.
    return certificateSha256(context.packageManager.getPackageInfo(context.packageName, flags))
  }

  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  companion object {
    /**
     * 250 MiB, which is 262,144,000 bytes.
     */
    private const val MAX_APK_SIZE_BYTES = 250L * 1024 * 1024
  }
}
