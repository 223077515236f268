/*
 * Connects a Flutter method channel named "cf_base_log" to LogManager. Attaching to the engine
 * creates the channel, makes this object its handler and initializes LogManager with the
 * application context, so file logging is ready before Dart calls arrive. onMethodCall picks the
 * action by method name: it writes a log line, starts an upload or stores the device and business
 * values. Detaching only clears the handler.
 */
package beldelor;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;

/** BeldeLorPlugin */
public class BeldeLorPlugin implements FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  public MethodChannel channel;

  @Override
  public void onAttachedToEngine( FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "cf_base_log");
    channel.setMethodCallHandler(this);

    // This must run before any "cflog" call, because log() relies on XLog having been set up here.
    LogManager.init(flutterPluginBinding.getApplicationContext());

  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    android.util.Log.e("BeldeLorPlugin","call method:"+call.method) ;
    switch (call.method){
      case "getPlatformVersion":
        result.success("Android " + android.os.Build.VERSION.RELEASE);
        break;
      case "cflog":
        // The cast expects a string argument; any other type throws before the result is answered.
        LogManager.getInstance().log((String) call.arguments());
        result.success(null);
        break;
      case "uploadLog":
        HashMap<String, Object> arguments = new HashMap<>();
        // Non-map arguments, including null, fall back to an empty map, so the upload still runs
        // but without a uid parameter.
        if(call.arguments instanceof HashMap){
          arguments= (HashMap<String, Object>) call.arguments;
          LogManager.getInstance().upload(arguments);
        }
        else{
          LogManager.getInstance().upload(arguments);
        }
        result.success(null);
        break;
      case "setup_cflog":
        if(call.arguments instanceof HashMap){
          HashMap<String, Object> setup = (HashMap<String, Object>) call.arguments;
          // A missing key yields null, which upload later concatenates as the text "null" into the
          // query string.
          String deviceID = (String) setup.get("deviceID");
          String biz = (String) setup.get("biz");
          LogManager.getInstance().setDeviceAndBiz(deviceID,biz);
        }
        result.success(null);
        break;
      default:
        // Any method name without a case is answered as not implemented.
        result.notImplemented();
        break;
    }
  }



}
