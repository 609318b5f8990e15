package unnamed

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's log store: each line goes to logcat and, once [init] has run, to a file in the app's
 * files folder, so that [export] gives the lines back.
 */
object Logger {
  private const val TAG = "AppLog"
  private var file: File? = null

  fun init(context: Context) {
    file = File(context.filesDir, "app_logs.txt")
  }

  fun log(message: String) = log(TAG, message)

  @JvmStatic
  fun error(message: String) = log(TAG, message, level = Log.ERROR)

  @Synchronized
  fun log(tag: String, message: String, throwable: Throwable? = null, level: Int = Log.INFO) {
    val line = if (throwable == null) message else "$message: $throwable"
    Log.println(level, tag, line)
    val time = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
    file?.appendText("$time $tag $line\n")
  }

  @Synchronized
  fun export(): List<String> = file?.takeIf { it.exists() }?.readLines() ?: emptyList()
}
