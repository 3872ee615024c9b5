package com.alibaba.aliedu;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts from any thread: the text is shown on the main thread, whichever thread asks (the
 * senders and parsers call this from their workers). util/ToastHelper serves the screens, which are
 * on the main thread already.
 */
public class ToastUtils {

    private static Handler sHandler;

    private static synchronized Handler handler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    public static void show(final String text) {
        handler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Email.instance, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void show(int resId) {
        show(Email.instance.getString(resId));
    }

    /**
     * A toast for testers: shown only in debug mode.
     */
    public static void showDebug(String text) {
        if (Email.debugMode) {
            show(text);
        }
    }
}
