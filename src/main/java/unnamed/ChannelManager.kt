package unnamed

import android.content.Context
import android.content.pm.PackageManager

/** The app's channel: the manifest's APP_CHANNEL meta-data, "unknown" when it can't be read. */
object ChannelManager {
  fun getChannel(context: Context): String =
    try {
      context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData
        ?.getString("APP_CHANNEL") ?: "unknown"
    } catch (e: PackageManager.NameNotFoundException) {
      "unknown"
    }
}
