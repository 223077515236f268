/*
 * The Flutter activity. It adds three plugins to its engine once the default engine setup has run.
 */
package top.brimetor.mua

import app.midflight.MidFlightPlugin
import app.plugin.AppPlugin
import beldelor.BeldeLorPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Runs first, so the default plugin registration happens before the three plugins below
        // are added.
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(AppPlugin())
        flutterEngine.plugins.add(MidFlightPlugin())
        flutterEngine.plugins.add(BeldeLorPlugin())
    }
}
