/*
 * Forwards each broadcast it receives to EmailBroadcastProcessorService, which handles it off the
 * main thread.
 */
package com.alibaba.aliedu.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands every received broadcast over to {@link EmailBroadcastProcessorService}.
 */
public class EmailBroadcastReceiver extends BroadcastReceiver {
    public void onReceive(Context context, final Intent intent) {
        EmailBroadcastProcessorService.enqueueBroadcast(context, intent);
    }
}
