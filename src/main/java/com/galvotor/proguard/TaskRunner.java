/*
 * Posts every task to one main-looper Handler, so tasks run one at a time, in post order, on the
 * main thread; execute returns before the task runs.
 */
package com.galvotor.proguard;

import android.os.Handler;
import android.os.Looper;

/** The SDK's one task queue. Tasks run in order on the main thread (they show dialogs and create WebViews). */
public class TaskRunner {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void execute(Runnable task) {
        handler.post(task);
    }
}
