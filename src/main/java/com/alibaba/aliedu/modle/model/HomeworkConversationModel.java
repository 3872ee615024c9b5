/*
 * Keeps homework (type 7) and homework replies (type 8) as conversations by filling in the hooks
 * of NHBaseConversationModel: the selection, a combine test that picks type 7, the HomeWork
 * conversation factory and the "作业" title. The single instance is created lazily under the class
 * lock.
 */
package com.alibaba.aliedu.modle.model;

import android.content.Context;

import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.conversation.BaseNHConversation;
import com.alibaba.aliedu.modle.model.conversation.factory.ConversationFactory;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;

/**
 * 作业会话类管理: homework (type 7) and its replies (type 8), one conversation per school domain,
 * the same way NotificationConversationModel keeps notices.
 */
public class HomeworkConversationModel extends NHBaseConversationModel {

	private static final String BUILD_SELECTION = "messageType=8 OR messageType=7";

	private static HomeworkConversationModel sInstance;

	public static HomeworkConversationModel getInstance(Context context) {
		if (sInstance == null) {
			// The second check inside the class lock stops two threads that pass the first check
			// together from both constructing a model.
			synchronized (HomeworkConversationModel.class) {
				if (sInstance == null) {
					sInstance = new HomeworkConversationModel(context);
				}
			}
		}

		return sInstance;
	}

	private HomeworkConversationModel(Context context) {
		super(context);
	}

	@Override
	protected boolean needCombine(ShortMessage msg) {
		// True for homework itself (type 7) only; its replies (type 8) return false.
		return 7 == msg.mMessageType;
	}

	@Override
	protected String getSelection() {
		return BUILD_SELECTION;
	}

	@Override
	protected BaseNHConversation createConversation() {
		return (BaseNHConversation) ConversationFactory.getConversationFactory(ConversationType.HomeWork).create();
	}

	@Override
	protected String getExtraConversationTitle() {
		return "作业";
	}
}
