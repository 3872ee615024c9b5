/*
 * Decides how a short message reaches the shared blocking queue that a consumer drains. With an
 * active network, a message goes in unless it has status 1 or is already queued. With no network,
 * the message is first marked with status 4, both in the email content provider and through the
 * remote message data service. It is then queued only when the producer was built for background
 * sync.
 */
package com.alibaba.aliedu.model.service;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.alibaba.aliedu.modle.ShortMessage;
import com.android.emailcommon.provider.EmailContent;

import java.util.concurrent.BlockingQueue;

public class ShortMessageProductor {
	private final ConnectivityManager mConnectivityManager;
	BlockingQueue<ShortMessage> queue;
	private Context mContext;
	private boolean mBackground = false;

	public ShortMessageProductor(Context c,
			BlockingQueue<ShortMessage> queue, boolean localsync) {
		this.queue = queue;
		this.mConnectivityManager = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.mContext = c;
		// The localsync flag decides whether offline messages are still queued.
		this.mBackground = localsync;
	}

	public void addSendShortMesssage(ShortMessage shortMessage) {
		try {
			Log.d("SendMessageTime", "ShortMessageProduct : addSendShortMesssage time= " + System.currentTimeMillis());
			// A null NetworkInfo means there is no active network, which takes the offline branch.
			NetworkInfo net = mConnectivityManager.getActiveNetworkInfo();
			if (net != null) {
				if (shortMessage.mMessageStatus != 1
						&& !queue.contains(shortMessage)) {
					queue.put(shortMessage);
				}
			} else {
				// A message already at status 4 skips both writes.
				if (shortMessage.mMessageStatus != 4) {
					Uri uri = EmailContent.EmailMessage.CONTENT_URI;
					ContentValues values = new ContentValues();
					values.put("messageStatus", 4);
					mContext.getContentResolver().update(uri, values,
							"syncServerId=?",
							new String[] { shortMessage.mServerId });

					// 更新数据库中的短消息状态
					try {
						// A RemoteException is only printed, so the queueing step below still
						// runs.
						MessageDataModelServiceProxy.getMessageDataModelService().modifyMessageStatus(
								shortMessage.mServerId,
								4,
								shortMessage.mMessageType);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				if (mBackground) {
					if (!queue.contains(shortMessage)) {
						queue.put(shortMessage);
					}
				}
			}
		} catch (InterruptedException e) {
			// queue.put can block; an interrupt while waiting drops the message after printing the
			// trace.
			e.printStackTrace();
		}
	}
}
