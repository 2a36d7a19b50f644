package com.bridarel.apkupdater

import android.content.pm.SigningInfo
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

// The device's part of reading a signed APK under Robolectric, registered in robolectric.properties.

/** Reads the digested range through a FileChannel: the memory map fails on java.nio.DirectByteBuffer. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
  @RealObject
  private lateinit var source: Any

  @Implementation
  fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
    val start = ReflectionHelpers.getField<Long>(source, "mFilePosition") + offset
    val channel = FileInputStream(ReflectionHelpers.getField<FileDescriptor>(source, "mFd")).channel
    val buffer = ByteBuffer.allocate(size)
    while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) >= 0) Unit
    ReflectionHelpers.callInstanceMethod<Unit>(digester, "consume", ClassParameter.from(ByteBuffer::class.java, buffer.flip()))
  }
}

/** Stands in for the stock shadow, which answers only signers set through it: SigningInfo runs as it is. */
@Implements(SigningInfo::class)
class ShadowRealSigningInfo
