// Stand-in for Kuaishou's channel reader: the KS_CHANNEL meta-data of the app, null when absent.
package kschannel;

import android.content.Context;
import android.content.pm.PackageManager;

public class KsChannelReader {
    public static String getChannel(Context context) {
        try {
            android.os.Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString("KS_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
