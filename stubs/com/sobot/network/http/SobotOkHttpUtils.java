// Stand-in for the Sobot library's SobotOkHttpUtils (the registry does not serve the library): only runOnUiThread,
// which runs the task on the main looper.
package com.sobot.network.http;

import android.os.Handler;
import android.os.Looper;

public class SobotOkHttpUtils {
    public static void runOnUiThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
