package com.alibaba.aliedu.message;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.alibaba.aliedu.AliEduController;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.contacts.controller.ContactController;
import com.alibaba.aliedu.modle.ModelManager;
import com.alibaba.aliedu.modle.ShortMessage;
import com.alibaba.aliedu.modle.model.ICallback;
import com.alibaba.aliedu.modle.model.NHBaseConversationModel;
import com.alibaba.aliedu.modle.model.NHMessage;
import com.alibaba.aliedu.modle.model.conversation.BaseNHConversation;
import com.alibaba.aliedu.modle.model.conversation.util.ConversationType;
import com.alibaba.aliedu.notification.BaseFragmentActivity;
import com.alibaba.aliedu.notification.detail.NotificationImageLoader;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The notices of one school domain (extra "domain") in two tabs: received and sent. The lists
 * follow the notice model, which calls back on every change. A teacher's "+" opens the notice
 * editor, or on a homework list the homework editor.
 */
public class MessageListActivity extends BaseFragmentActivity implements ICallback, TabOnPageChange {

    public static final String EXTRA_DOMAIN = "domain";
    /** The tapped row's conversation type (a ConversationType name); without it, as below. */
    public static final String EXTRA_TYPE = "type";

    private String domain;
    private NHBaseConversationModel model;
    private MessageListFrAdapter pagerAdapter;
    private ViewPager viewPager;

    private final List<NHMessage> receivedMessages = new ArrayList<NHMessage>();
    private final List<NHMessage> sentMessages = new ArrayList<NHMessage>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageTag(MessageListActivity.class.getSimpleName());
        setContentView(R.layout.edu_message_list_host);
        domain = getIntent().getStringExtra(EXTRA_DOMAIN);
        String type = getIntent().getStringExtra(EXTRA_TYPE);
        // the tapped row's model; else the domain's notices, or for a domain with homework only its homework
        model = (NHBaseConversationModel) ModelManager.getInstance(this).getModel(
                type == null ? ConversationType.Notification : ConversationType.valueOf(type));
        if (type == null && model.getConversation(domain) == null) {
            NHBaseConversationModel homework = (NHBaseConversationModel) ModelManager.getInstance(this)
                    .getModel(ConversationType.HomeWork);
            if (homework != null && homework.getConversation(domain) != null) {
                model = homework;
            }
        }
        model.registerCallback(this);
        loadMessages();

        BaseNHConversation conversation = model.getConversation(domain);
        String title = conversation == null ? null : conversation.getTitle();
        setTitleTexts("返回", TextUtils.isEmpty(title) ? "通知" : title, null);
        if (ContactController.getInstance(this).hasEnabledAccount()) {
            setTitleBarRightResId(R.drawable.aliedu_notification_add_selector);
            titleBar.setNextText(getString(R.string.edu_title_new));
        }

        List<MessageText> tabs = new ArrayList<MessageText>();
        tabs.add(new MessageText("收到的通知"));
        tabs.add(new MessageText("发出的通知"));
        pagerAdapter = new MessageListFrAdapter(getSupportFragmentManager(), receivedMessages, sentMessages);
        pagerAdapter.setDomain(domain);
        pagerAdapter.setTabTitles(tabs);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        TabPageIndicator tabIndicator = (TabPageIndicator) findViewById(R.id.tab_indicator);
        UnderlinePageIndicatorEx underlineIndicator = (UnderlinePageIndicatorEx) findViewById(R.id.underline_indicator);
        tabIndicator.setViewPager(viewPager);
        underlineIndicator.setViewPager(viewPager);
        underlineIndicator.setFades(false);
        underlineIndicator.setPageChangeListener(this);
        tabIndicator.setOnPageChangeListener(underlineIndicator);
        // a teacher without received notices starts on the sent tab
        if (receivedMessages.isEmpty() && !sentMessages.isEmpty()) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (model != null) {
            model.unregisterCallback(this);
        }
        // The lists' attachment grids take their loader with this activity as key.
        NotificationImageLoader.release(this);
    }

    /**
     * Splits the domain's notices into received (from others) and sent (by one of this account's
     * roles). The fragments hold these same lists.
     */
    private void loadMessages() {
        receivedMessages.clear();
        sentMessages.clear();
        BaseNHConversation conversation = model.getConversation(domain);
        if (conversation == null) {
            return;
        }
        for (NHMessage message : conversation.getNHMessages()) {
            if (!message.isVisible()) {
                continue;
            }
            if ((message.mOwner & ShortMessage.ME) != 0) {
                sentMessages.add(message);
            } else {
                receivedMessages.add(message);
            }
        }
    }

    @Override
    public void callback() {
        loadMessages();
        if (pagerAdapter != null) {
            pagerAdapter.updateMessages(receivedMessages, sentMessages);
        }
    }

    @Override
    public void onNextClick(android.view.View v) {
        if (ContactController.getInstance(this).hasEnabledAccount()) {
            AliEduController.getInstance(this).postEvent(
                    model == ModelManager.getInstance(this).getModel(ConversationType.HomeWork)
                            ? AliEduController.EventType.OPEN_HOMEWORK_EDITOR
                            : AliEduController.EventType.OPEN_NOTIFICATION_EDITOR);
        }
    }

    @Override
    public void onTabPageSelected(int position) {
    }

    public String getDomain() {
        return domain;
    }

    /** The model this list shows: the domain's notices, or its homework. */
    public NHBaseConversationModel getModel() {
        return model;
    }
}
