// Stand-in for Douyin's channel reader: the DOUYIN_CHANNEL meta-data of the app, null when absent.
package douyinchannel;

import android.content.Context;
import android.content.pm.PackageManager;

public class DouyinChannelReader {
    public static String getChannel(Context context) {
        try {
            android.os.Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString("DOUYIN_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
