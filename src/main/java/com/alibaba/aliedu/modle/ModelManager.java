package com.alibaba.aliedu.modle;

import android.content.Context;

import com.alibaba.aliedu.Email;
import com.alibaba.aliedu.modle.model.AssistantConversationModel;
import com.alibaba.aliedu.modle.model.ChatConversationModel;
import com.alibaba.aliedu.modle.model.HomeworkConversationModel;
import com.alibaba.aliedu.modle.model.IModel;
import com.alibaba.aliedu.modle.model.NotificationConversationModel;
import com.alibaba.aliedu.modle.model.conversation.AbsConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Entry point to the app's data models. There is one per process; the account model it hands out
 * is the AliEduAccountModel singleton. The conversation models (one per ConversationType) are
 * built from the Message table the first time they are asked for.
 */
public class ModelManager {

    private static ModelManager instance;

    private final Context mContext;

    /** models already built from the Message table */
    private final HashSet<IModel> mBuilt = new HashSet<IModel>();

    /** callbacks registered on every model */
    private final List<IModel.ICallback> mCallbacks = new ArrayList<IModel.ICallback>();

    /**
     * Pinned conversations first, then the newest first.
     */
    private static final Comparator<AbsConversation> CONVERSATION_ORDER = new Comparator<AbsConversation>() {
        @Override
        public int compare(AbsConversation lhs, AbsConversation rhs) {
            if (lhs.isTop() != rhs.isTop()) {
                return lhs.isTop() ? -1 : 1;
            }
            long l = lhs.getTimeStamp();
            long r = rhs.getTimeStamp();
            return l < r ? 1 : (l > r ? -1 : 0);
        }
    };

    private ModelManager(Context context) {
        mContext = context;
    }

    /**
     * Only the application context is kept; the account model reads the application through
     * Email.instance.
     */
    public static synchronized ModelManager getInstance(Context context) {
        if (instance == null) {
            Context app = context != null ? context.getApplicationContext() : null;
            if (app == null) {
                app = context != null ? context : Email.instance;
            }
            instance = new ModelManager(app);
        }
        return instance;
    }

    public AliEduAccountModel getAccountModel() {
        return AliEduAccountModel.getInstance();
    }

    /**
     * The model that keeps the conversations of a type. Service accounts' messages are kept with
     * the chats.
     */
    public IModel getModel(ConversationType type) {
        IModel model;
        switch (type) {
            case Notification:
                model = NotificationConversationModel.getInstance(mContext);
                break;
            case HomeWork:
                model = HomeworkConversationModel.getInstance(mContext);
                break;
            case Assistant:
                model = AssistantConversationModel.getInstance(mContext);
                break;
            case Chat:
            case Service:
            default:
                model = ChatConversationModel.getInstance(mContext);
                break;
        }
        boolean build;
        synchronized (mBuilt) {
            build = mBuilt.add(model);
        }
        if (build) {
            synchronized (mCallbacks) {
                for (IModel.ICallback callback : mCallbacks) {
                    model.registerCallback(callback);
                }
            }
            model.buildModel();
        }
        return model;
    }

    private List<IModel> getModels() {
        List<IModel> models = new ArrayList<IModel>();
        models.add(getModel(ConversationType.Chat));
        models.add(getModel(ConversationType.Notification));
        models.add(getModel(ConversationType.HomeWork));
        models.add(getModel(ConversationType.Assistant));
        return models;
    }

    /**
     * The old per-role notice cache, used by the notice detail screens.
     */
    public NotificationModel getNotificationModel() {
        return NotificationModel.getInstance(mContext);
    }

    /**
     * The model synced chats go to first; it hands other messages to the model of their type.
     */
    public ChatConversationModel getConversationModel() {
        return (ChatConversationModel) getModel(ConversationType.Chat);
    }

    /**
     * Every conversation of every model, pinned first, then newest first.
     */
    public List<AbsConversation> getAllConversation() {
        List<AbsConversation> all = new ArrayList<AbsConversation>();
        for (IModel model : getModels()) {
            List<AbsConversation> list = model.getAllConversation();
            synchronized (list) {
                all.addAll(list);
            }
        }
        Collections.sort(all, CONVERSATION_ORDER);
        return all;
    }

    /**
     * Unread messages of the visible conversations.
     */
    public int getAllConversationUnreadCount() {
        int count = 0;
        for (AbsConversation conversation : getAllConversation()) {
            if (conversation.getVisible()) {
                count += conversation.getUnreadCount();
            }
        }
        return count;
    }

    public void registerCallback(IModel.ICallback callback) {
        synchronized (mCallbacks) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
        for (IModel model : getModels()) {
            model.registerCallback(callback);
        }
    }

    public void unregisterCallback(IModel.ICallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
        for (IModel model : getModels()) {
            model.unregisterCallback(callback);
        }
    }

    /**
     * Empties every model and builds them again from the Message table (after a role change).
     */
    public void rebuild() {
        List<IModel> models = getModels();
        for (IModel model : models) {
            model.clear();
            model.buildModel();
            model.refresh();
        }
    }

    /**
     * Told once a model has finished loading its data, e.g. after a role change.
     */
    public interface LoadFinishedCallback {
        void onLoadFinshed();
    }
}
