package android.taobao.windvane.util;

import android.util.Log;

/**
 * Stand-in for the log helper of the maker's hybrid-web SDK (WindVane), which can't be had. The
 * app's plugins only report errors through it, so this writes them to the Android log.
 */
public class TaoLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
