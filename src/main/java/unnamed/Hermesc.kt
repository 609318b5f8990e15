package unnamed

import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads the header of a Hermes bytecode file: the magic number, then the bytecode version (both
 * little-endian).
 */
object Hermesc {
  private const val MAGIC = 0x1F1903C103BC1FC6L
  private const val HEADER_SIZE = 12

  /** The bytecode version, or null when the input is not Hermes bytecode. */
  fun readHeaderVersion(input: InputStream, size: Int): Int? {
    if (size < HEADER_SIZE) return null
    val header = ByteArray(HEADER_SIZE)
    try {
      DataInputStream(input).readFully(header)
    } catch (e: IOException) {
      return null
    }
    val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
    return if (buffer.long == MAGIC) buffer.int else null
  }

  /** Null when the file is Hermes bytecode of the expected version, else the reason it is not. */
  fun verify(file: File, expectedVersion: Int?): String? {
    if (!file.isFile) return "missing file"
    val version =
      file.inputStream().use { readHeaderVersion(it, file.length().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) }
        ?: return "not Hermes bytecode"
    return when (expectedVersion) {
      null -> "expected Hermes bytecode version unknown"
      version -> null
      else -> "Hermes bytecode version $version, expected $expectedVersion"
    }
  }
}
