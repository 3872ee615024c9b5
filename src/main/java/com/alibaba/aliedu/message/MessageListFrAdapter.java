/*
 * Supplies the two pages of a message pager: position 0 shows received messages and position 1
 * shows sent messages, each as a MessageListFragment built with the current domain. The
 * constructor and setters store the message lists, domain and tab titles, and getItem reads them
 * when it creates a page, so setDomain must come before the pages are first built. updateMessages
 * pushes new lists into pages already built. updateUnreadIcons swaps the shared icon table that
 * getIconResId reads for the tab indicator.
 */
package com.alibaba.aliedu.message;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.modle.model.NHMessage;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

public class MessageListFrAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    private List<NHMessage> receivedMessages;
    private List<NHMessage> sentMessages;

    private String domain;

    MessageListFragment receivedFragment;
    MessageListFragment sentFragment;

    private List<MessageText> tabTitles;

    /**
     * Static, so one table serves every adapter instance. getIconResId reads it by page position,
     * so it holds one entry for each of the two pages.
     */
    private static int[] unreadIcons = new int[] {
        R.drawable.edu_unread_token,
        R.drawable.edu_unread_token
    };

    public MessageListFrAdapter(FragmentManager fm, List<NHMessage> receivedMessages, List<NHMessage> sentMessages) {
        super(fm);
        this.receivedMessages = receivedMessages;
        this.sentMessages = sentMessages;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions other than 0 and 1 return null. getItem keeps a reference to each page it
        // builds so updateMessages can reach that page later.
        MessageListFragment fragment = null;
        switch (position) {
            case 0:
                receivedFragment = MessageListFragment.newInstance(true, domain);
                receivedFragment.setMessages(receivedMessages);
                fragment = receivedFragment;
                break;

            case 1:
                sentFragment = MessageListFragment.newInstance(false, domain);
                sentFragment.setMessages(sentMessages);
                fragment = sentFragment;
                break;

            default:
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Without tab titles only one page is reported, so only the received list shows until
        // setTabTitles is called.
        return tabTitles != null ? tabTitles.size() : 1;
    }
    
    
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        
        return super.instantiateItem(container, position);
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles != null ? tabTitles.get(position).toString() : super.getPageTitle(position);
    }

    /**
     * Reaches only pages that getItem has already built, and the lists stored by the constructor
     * stay unchanged. The fragments only store the new list; it is shown on their next resume or
     * model callback.
     */
    public void updateMessages(List<NHMessage> receivedMessages, List<NHMessage> sentMessages) {
        if (receivedFragment != null) {
            receivedFragment.setMessages(receivedMessages);
        }

        if (sentFragment != null) {
            sentFragment.setMessages(sentMessages);
        }
    }
    
    @Override
    public int getIconResId(int index) {
        return unreadIcons[index];
    }

    public void setDomain(String domainStr) {
        this.domain = domainStr;
    }

    public void setTabTitles(List<MessageText> tabTitles) {
        this.tabTitles = tabTitles;
    }

    /**
     * Marks the given tabs as unread (received) or read (sent) and refreshes the indicator.
     */
    public void updateUnreadIcons(boolean received, int[] unRead) {
        // On the received path, two or more indexes mark both tabs, and a single index marks only
        // that tab: {1} gives {0, alm_token_unread}. The sent path inverts this: two or more
        // indexes clear both tabs, and {1} gives {alm_token_unread, 0}. A null array leaves the
        // table unchanged on either path. A single-element array must hold 0 or 1.
        if (received && unRead != null) {
            // Received
            if (unRead.length > 1) {
                unreadIcons = new int[] {
                    R.drawable.alm_token_unread,
                    R.drawable.alm_token_unread
                };
            } else {
                unreadIcons = new int[] {
                    0,
                    0
                };
                unreadIcons[unRead[0]] = R.drawable.alm_token_unread;
            }
        } else {
            // Send
            if (unRead != null) {
                if (unRead.length > 1) {
                    unreadIcons = new int[] {
                        0,
                        0
                    };
                } else {
                    unreadIcons = new int[] {
                        R.drawable.alm_token_unread,
                        R.drawable.alm_token_unread
                    };
                    unreadIcons[unRead[0]] = 0;
                }
            }
        }
        // Notifies the adapter's registered observers so the new icon table can be read again.
        notifyDataSetChanged();
    }
}
