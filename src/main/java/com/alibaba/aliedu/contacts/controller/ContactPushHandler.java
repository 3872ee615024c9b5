/*
 * Handles relation push messages by waiting 1.5 seconds on a one-shot Timer, then starting a
 * contact sync chosen by message type. Inside the timer task, the payload's type and body are
 * copied from relation.data onto the relation before dispatch. A team join runs either a
 * background sync or a full sync, depending on the stored group. A member change syncs only the
 * groups matching the team, and contact, department and role changes run a background sync. Each
 * sync gets a fresh, no-op ContactControllerCallback, and null payloads or unknown types do
 * nothing.
 */
package com.alibaba.aliedu.contacts.controller;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.aliedu.contacts.model.Group;
import com.alibaba.aliedu.push.syncapi.entity.ping.PingResponseEntity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 推送处理类
 */
public class ContactPushHandler {

    //入群消息：成功入群
    private static final String TYPE_TEAM_JOIN_STATE = "1000";
    //群成员变化
    private static final String TYPE_TEAM_MEMBER_CHANGE = "1001";
    //通信录变化
    private static final String TYPE_CONTACT_CHANGE = "1100";
    //组织变化
    private static final String TYPE_DEPARTMENT_CHANGE = "1200";
    //角色变化
    private static final String TYPE_ROLE_CHANGE = "1300";

    /**
     * Overwritten by every call; a pending task reads it when it runs, so it uses the latest
     * context passed, not necessarily the one from its own call.
     */
    private static Context appContext = null;

    /**
     * Returns at once; all checks and syncs happen later on the Timer's thread.
     */
    public static void handleRelationPush(Context context, final PingResponseEntity.RelationData relation) {
        appContext = context;
        //延时1.5秒后处理
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Cancelling the timer from inside its only task lets the timer thread finish once
                // this run returns.
                timer.cancel();
                if (relation != null) {
                    if (relation.data != null) {
                        // Mutates the caller's entity so the branches below read type and body
                        // from the top-level fields.
                        relation.type = relation.data.type;
                        relation.body = relation.data;
                        if (TYPE_TEAM_JOIN_STATE.equals(relation.type)) {// 用户成功加入群组
                            if (relation.body != null && !TextUtils.isEmpty(relation.body.teamId)) {
                                // Groups are looked up by the push's teamId; only the first match
                                // is examined below.
                                ArrayList<Group> groupList = ContactController.getInstance(appContext).getGroupsBySource(relation.body.teamId);
                                if (groupList != null && groupList.size() > 0) {
                                    Group groupTemp = groupList.get(0);
                                    // Example: a joined group with type 2 gives a background sync,
                                    // while type 1 or a not-yet-joined group gives syncAll.
                                    boolean isABGClassGroup = groupTemp.isGroupIsJoin() && groupTemp.getGroupType() != 1;
                                    if (isABGClassGroup) {
                                        ContactController.getInstance(appContext).syncInBackground(new ContactControllerCallback(), false);
                                    } else {
                                        ContactController.getInstance(appContext).syncAll(new ContactControllerCallback());
                                    }
                                }
                            }
                        } else if (TYPE_TEAM_MEMBER_CHANGE.equals(relation.type)) {// 群成员有变化，同步对应群组
                            if (relation.body != null && !TextUtils.isEmpty(relation.body.teamId)) {
                                ArrayList<Group> groupList = ContactController.getInstance(appContext).getGroupsBySource(relation.body.teamId);
                                if (groupList != null && groupList.size() > 0) {
                                    // Only the groups matching the team are re-synced, not the
                                    // whole contact list.
                                    ContactController.getInstance(appContext).syncGroupList(new ContactControllerCallback(), groupList);
                                }
                            }
                        } else if (TYPE_CONTACT_CHANGE.equals(relation.type) || TYPE_DEPARTMENT_CHANGE.equals(relation.type) || TYPE_ROLE_CHANGE.equals(relation.type)) {
                            // All three change kinds share one background sync.
                            ContactController.getInstance(appContext).syncInBackground(new ContactControllerCallback(), false);
                        }
                    }
                }
            }
        };
        // One run after 1500 ms; nothing repeats, since the task cancels its timer.
        timer.schedule(task, 1500);
    }
}
