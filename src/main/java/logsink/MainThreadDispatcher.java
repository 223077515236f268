package logsink;

import android.os.Handler;
import android.os.Looper;

public
class MainThreadDispatcher implements r7.c_2.d_2 {
    public final Handler handler = i8.a_2.a(Looper.getMainLooper());

    public MainThreadDispatcher() {
    }

    @Override
    public void a(Runnable task) {
        // Posts the task to the main-looper handler, so it runs later rather than inline.
        handler.post(task);
    }
}
