package channel

import android.content.Context
import android.content.pm.PackageManager

object ChannelReader {
    /** The app's channel, the CHANNEL meta-data of the manifest; null when absent. */
    fun getChannel(context: Context): String? =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("CHANNEL")
}
