/*
 * A singleton that configures the shared conversation base for notifications. It selects stored
 * messages whose messageType is 1 or 2. It builds each conversation from the Notification factory
 * and gives the extra conversation the title "通知".
 */
package com.alibaba.aliedu.modle.model;

import android.content.Context;

import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.conversation.BaseNHConversation;
import com.alibaba.aliedu.modle.model.conversation.factory.ConversationFactory;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;

/**
 * 通知会话类管理
 */
public class NotificationConversationModel extends NHBaseConversationModel {

	private static final String BUILD_SELECTION = "messageType=2 OR messageType=1";
	
	private static NotificationConversationModel sInstance;
	
	public static NotificationConversationModel getInstance(Context context) {
		if (sInstance == null) {
			synchronized (NotificationConversationModel.class) {
				if (sInstance == null) {
					sInstance = new NotificationConversationModel(context);
				}
			}
		}
		
		return sInstance;
	}
	
	private NotificationConversationModel(Context context) {
		super(context);
	}

	@Override
	protected boolean needCombine(ShortMessage msg) {
		// Only type 1 messages answer true; type 2 messages, though also selected, answer false.
		return 1 == msg.mMessageType;
	}

	@Override
	protected String getSelection() {
		return BUILD_SELECTION;
	}

	@Override
	protected BaseNHConversation createConversation() {
		return (BaseNHConversation) ConversationFactory.getConversationFactory(ConversationType.Notification).create();
	}

	@Override
	protected String getExtraConversationTitle() {
		return "通知";
	}

	
}
