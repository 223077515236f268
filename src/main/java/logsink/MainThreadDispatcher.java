/*
 * Runs each task handed over by Flutter's DartMessenger on the Android main thread, by posting it
 * to an asynchronous Handler bound to the main looper.
 */
package logsink;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import io.flutter.embedding.engine.dart.DartMessenger;

public
class MainThreadDispatcher implements DartMessenger.DartMessengerTaskQueue {
    public final Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());

    public MainThreadDispatcher() {
    }

    @Override
    public void dispatch(Runnable task) {
        handler.post(task);
    }
}
