package unnamed

import android.net.Uri
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** How a download ended. */
enum class DownloadEndCause { COMPLETED, ERROR }

/** What the server said of a download: its length in bytes, -1 when unknown. */
class DownloadInfo(val totalLength: Long)

object ProgressTracker {
  /** A download's progress: bytes written so far of the total (-1 when unknown). */
  class Model(val totalLength: Long) {
    @Volatile var currentOffset = 0L
  }
}

/** Told, on the download's thread, what a download does. */
interface DownloadCallback {
  fun taskEnd(task: DownloadJob, cause: DownloadEndCause, e: Exception?, model: ProgressTracker.Model)

  fun infoReady(task: DownloadJob, info: DownloadInfo)

  fun modelReady(task: DownloadJob, model: ProgressTracker.Model)

  fun progress(task: DownloadJob, currentOffset: Long, totalLength: Long)

  fun progressBlock(task: DownloadJob, blockIndex: Int, currentBlockOffset: Long, blockLength: Long)
}

/**
 * One HTTP download into a folder, on a background thread. The bytes go to "<name>.part", which takes
 * the file's name once complete; with breakpoints on, a part left by an earlier try is resumed with a
 * Range request.
 */
class DownloadJob private constructor(
  private val url: String,
  private val file: File,
  private val readBufferSize: Int,
  private val flushBufferSize: Int,
  private val breakpoint: Boolean,
) {
  class Builder(private val url: String, private val parentDir: File) {
    private var filename: String? = null
    private var readBufferSize = 4096
    private var flushBufferSize = 16384
    private var breakpoint = true

    fun filename(name: String) = apply { filename = name }

    fun readBufferSize(size: Int) = apply { readBufferSize = size }

    fun flushBufferSize(size: Int) = apply { flushBufferSize = size }

    fun disableBreakpoint(disable: Boolean) = apply { breakpoint = !disable }

    fun build() =
      DownloadJob(url, File(parentDir, filename ?: Uri.parse(url).lastPathSegment ?: "download"),
        readBufferSize, flushBufferSize, breakpoint)
  }

  /** The downloaded file, once it is there. */
  fun outputFile(): File? = file.takeIf { it.exists() }

  fun enqueue(callback: DownloadCallback) {
    Thread { download(callback) }.start()
  }

  private fun download(callback: DownloadCallback) {
    val part = File(file.path + ".part")
    var model = ProgressTracker.Model(-1)
    try {
      if (!breakpoint) part.delete()
      val conn = URL(url).openConnection() as HttpURLConnection
      conn.connectTimeout = 30000
      conn.readTimeout = 60000
      if (part.length() > 0) conn.setRequestProperty("Range", "bytes=${part.length()}-")
      val resumed = conn.responseCode == HttpURLConnection.HTTP_PARTIAL
      if (!resumed && conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}")
      var offset = if (resumed) part.length() else 0L
      val total = if (conn.contentLengthLong < 0) -1 else offset + conn.contentLengthLong
      callback.infoReady(this, DownloadInfo(total))
      model = ProgressTracker.Model(total).also { it.currentOffset = offset }
      callback.modelReady(this, model)
      conn.inputStream.use { input ->
        BufferedOutputStream(FileOutputStream(part, resumed), flushBufferSize).use { output ->
          val buffer = ByteArray(readBufferSize)
          while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            output.write(buffer, 0, n)
            offset += n
            model.currentOffset = offset
            callback.progressBlock(this, 0, offset, total)
            callback.progress(this, offset, total)
          }
        }
      }
      conn.disconnect()
      if (total >= 0 && offset != total) throw IOException("incomplete download: $offset of $total bytes")
      if (!part.renameTo(file)) throw IOException("cannot move the download to $file")
      callback.taskEnd(this, DownloadEndCause.COMPLETED, null, model)
    } catch (e: Exception) {
      callback.taskEnd(this, DownloadEndCause.ERROR, e, model)
    }
  }
}
