/*
 * Routes app events, each a long bit mask plus optional arguments, to handlers registered on a
 * per-Context controller, and opens a default screen when no handler takes the event. The
 * postEvent overloads fill EventArgs with defaults and call dispatch, which runs every handler
 * whose mask shares a bit with the flags. Handlers may post events, register or unregister from
 * inside handle, so changes made during a dispatch are queued and applied when the outermost
 * dispatch finishes. The fallback screens need a Context that can start activities, and several
 * need it to be an Activity.
 */
package com.alibaba.aliedu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.alibaba.aliedu.activity.ImagePreviewActivity;
import com.alibaba.aliedu.activity.HomePageActivity;
import com.alibaba.aliedu.activity.contacts.ContactOfMyInfoActivity;
import com.alibaba.aliedu.activity.contacts.GroupContactSelectionActivity;
import com.alibaba.aliedu.activity.contacts.GroupMemberListActivity;
import com.alibaba.aliedu.activity.service.ServiceListActivity;
import com.alibaba.aliedu.activity.setup.AccountSetupBasics;
import com.alibaba.aliedu.activity.setup.LockSettingActivity;
import com.alibaba.aliedu.chat.activity.ChatActivity;
import com.alibaba.aliedu.contacts.model.GroupViewModel;
import com.alibaba.aliedu.guesturelock.LockSetupActivity;
import com.alibaba.aliedu.guide.GuideActivity;
import com.alibaba.aliedu.message.MessageListActivity;
import com.alibaba.aliedu.notification.EditHomeworkDetailActivity;
import com.alibaba.aliedu.notification.EditNotificationDetailActivity;
import com.alibaba.aliedu.notification.NotificationDetailActivity;
import com.alibaba.aliedu.notification.NotificationMemberListActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

public class AliEduController {
    /**
     * Controllers cached per Context key; guarded by synchronizing on the map itself in
     * getInstance and removeInstance.
     */
    private static WeakHashMap<Context, AliEduController> controllers = new WeakHashMap<Context, AliEduController>();
    private Context context;

    /**
     * Live handlers keyed by the id given to registerHandler; registering the same id again
     * replaces the earlier handler.
     */
    private SparseArray<EventHandler> handlers = new SparseArray<EventHandler>();
    /**
     * Registrations made while dispatchDepth is above zero, merged into handlers after the
     * outermost dispatch.
     */
    private SparseArray<EventHandler> pendingHandlers = new SparseArray<EventHandler>();
    /**
     * Ids unregistered while dispatching; dispatch skips them at once and removes them from
     * handlers after the outermost dispatch.
     */
    private LinkedList<Integer> pendingRemovals = new LinkedList<Integer>();

    /**
     * Count of dispatch calls in progress; it goes above one when a handler posts another event
     * from handle on the same thread, which the reentrant lock on this allows.
     */
    private volatile int dispatchDepth = 0;
    /**
     * Holds the last event whose flags were exactly FLAG_131072 or FLAG_65536; flags combining
     * either with other bits leave it unchanged.
     */
    private volatile long lastEventFlag = 0;

    /**
     * A controller built here directly is not stored in the cache, so getInstance for the same
     * Context returns a different one.
     */
    public AliEduController(Context context) {
        this.context = context;
    }

    /**
     * Creates and stores a controller on first lookup under the map lock, so two threads cannot
     * create two for the same key.
     */
    public static AliEduController getInstance(Context context) {
        synchronized (controllers) {
            AliEduController ctl = controllers.get(context);
            if (ctl == null) {
                ctl = new AliEduController(context);
                controllers.put(context, ctl);
            }
            return ctl;
        }
    }

    /**
     * The next getInstance for this Context builds a fresh controller with no handlers.
     */
    public static void removeInstance(Context context) {
        synchronized (controllers) {
            controllers.remove(context);
        }
    }

    public void postEvent(long flags) {
        postEvent(flags, -1);
    }

    /**
     * Unused slots get defaults: -1 for the three longs and the int, false for the boolean and
     * null for strings and objects.
     */
    public void postEvent(long flags, int argsInt1) {
        postEvent(flags, null, null, null, null, -1, -1, -1, argsInt1, false, null, null);
    }

    public void postEvent(long flags, boolean argsBoolean) {
        postEvent(flags, null, null, null, null, -1, -1, -1, -1, argsBoolean, null, null);
    }

    public void postEvent(long flags, Object argsObject1) {
        postEvent(flags, argsObject1, null);
    }

    public void postEvent(long flags, int argsInt1, Object argsObject1) {
        postEvent(flags, null, null, null, null, -1, -1, -1, argsInt1, false, argsObject1, null);
    }

    public void postEvent(long flags, int argsInt1, boolean argsBoolean, Object argsObject1) {
        postEvent(flags, null, null, null, null, -1, -1, -1, argsInt1, argsBoolean, argsObject1, null);
    }

    public void postEvent(long flags, Object argsObject1, Object argsObject2) {
        postEvent(flags, null, null, null, null, -1, -1, -1, -1, false, argsObject1, argsObject2);
    }

    /**
     * The string goes into argsString1, the slot read next to argsInt1 by openGroupContacts and
     * openNotificationMembers.
     */
    public void postEvent(long flags, int argsInt1, String argsString1) {
        postEvent(flags, argsString1, null, null, null, -1, -1, -1, argsInt1, false, null, null);
    }

    public void postEvent(long flags, String argsString1, String argsString2) {
        postEvent(flags, argsString1, argsString2, null);
    }

    public void postEvent(long flags, String argsString1, String argsString2, String argsString3, String argsString4) {
        postEvent(flags, argsString1, argsString2, argsString3, argsString4, -1, -1, -1, -1, false, null, null);
    }

    /**
     * The object lands in argsObject2, not argsObject1.
     */
    public void postEvent(long flags, String argsString1, String argsString2, Object argsObject2) {
        postEvent(flags, argsString1, argsString2, null, null, -1, -1, -1, -1, false, null, argsObject2);
    }

    /**
     * Every overload ends here; a new EventArgs is built per call and dispatched on the calling
     * thread.
     */
    public void postEvent(long flags, String argsString1, String argsString2, String argsString3, String argsString4, long argsLong1, long argsLong2, long argsLong3, int argsInt1, boolean argsBoolean, Object argsObject1, Object argsObject2) {
        EventArgs args = new EventArgs();
        args.flags = flags;
        args.argsString1 = argsString1;
        args.argsString2 = argsString2;
        args.argsString3 = argsString3;
        args.argsString4 = argsString4;
        args.argsLong1 = argsLong1;
        args.argsLong2 = argsLong2;
        args.argsLong3 = argsLong3;
        args.argsInt1 = argsInt1;
        args.argsBoolean = argsBoolean;
        args.argsObject1 = argsObject1;
        args.argsObject2 = argsObject2;
        dispatch(args);
    }

    /**
     * Delivers args to each handler whose mask ANDs non-zero with the flags and whose id is not
     * pending removal, in ascending id order as SparseArray keeps keys sorted; found records
     * whether any handler ran.
     */
    public void dispatch(EventArgs args) {
        boolean found = false;
        synchronized (this) {
            dispatchDepth++;
            // Reading size once holds because handlers is not changed while dispatchDepth is above
            // zero; registrations and removals made meanwhile are queued instead.
            int size = handlers.size();
            for (int i = 0; i < size; i++) {
                int key = handlers.keyAt(i);
                EventHandler handler = handlers.get(key);
                // An id unregistered by an earlier handler in this dispatch, or in an enclosing
                // one, is skipped for the rest of the loop.
                if (handler != null && (args.flags & handler.getEventMask()) != 0 && !pendingRemovals.contains(key)) {
                    handler.handle(args);
                    found = true;
                }
            }
            dispatchDepth--;
            // Only the outermost dispatch applies the queues, removals first and then additions,
            // so an id unregistered and registered again during dispatch ends up with its new
            // handler.
            if (dispatchDepth == 0) {
                if (pendingRemovals.size() > 0) {
                    for (Integer key : pendingRemovals) {
                        handlers.remove(key);
                    }
                    pendingRemovals.clear();
                }
                int newHandlersSize = pendingHandlers.size();
                if (newHandlersSize > 0) {
                    for (int i = 0; i < newHandlersSize; i++) {
                        handlers.put(pendingHandlers.keyAt(i), pendingHandlers.valueAt(i));
                    }
                    pendingHandlers.clear();
                }
            }
        }
        if (args != null && (args.flags == EventType.FLAG_131072 || args.flags == EventType.FLAG_65536)) {
            lastEventFlag = args.flags;
        }
        // Events no registered handler consumed fall back to the default screens
        if (!found) {
            // The chain tests bits in a fixed order and opens only the first match, so OPEN_MAIN |
            // OPEN_CHAT opens only the main screen.
            if ((args.flags & EventType.OPEN_ACCOUNT_SETUP) != 0) {
                openAccountSetup();
            } else if ((args.flags & EventType.OPEN_GUIDE) != 0) {
                openGuide(args.argsBoolean);
            } else if ((args.flags & EventType.OPEN_MAIN) != 0) {
                openMainActivity(args);
            } else if ((args.flags & EventType.OPEN_CONTACT_INFO) != 0) {
                openContactInfo(args);
            } else if ((args.flags & EventType.OPEN_LOCK_SETTINGS) != 0) {
                openLockSettings(args);
            } else if ((args.flags & EventType.OPEN_LOCK_SETUP) != 0) {
                openLockSetup();
            } else if ((args.flags & EventType.OPEN_NOTIFICATION_DETAIL) != 0) {
                openNotificationDetail(args);
            } else if ((args.flags & EventType.OPEN_NOTIFICATION_EDITOR) != 0) {
                openNotificationEditor(args);
            } else if ((args.flags & EventType.OPEN_CHAT) != 0) {
                openChat(args);
            } else {
                // From here the checks are not exclusive: OPEN_SERVICE_LIST opens its screen and
                // the next chain still runs, so OPEN_SERVICE_LIST | OPEN_IMAGE_PREVIEW opens both.
                if ((args.flags & EventType.OPEN_SERVICE_LIST) != 0) {
                    openServiceList(args);
                }
                if ((args.flags & EventType.OPEN_GROUP_CONTACTS) != 0) {
                    openGroupContacts(args);
                } else if ((args.flags & EventType.OPEN_IMAGE_PREVIEW) != 0) {
                    openImagePreview(args);
                } else if ((args.flags & EventType.OPEN_GROUP_MEMBERS) != 0) {
                    openGroupMembers(args);
                } else if ((args.flags & EventType.OPEN_NOTIFICATION_MEMBERS) != 0) {
                    openNotificationMembers(args);
                } else {
                    // These two are independent checks, so one event carrying both bits starts
                    // both activities.
                    if ((args.flags & EventType.OPEN_MESSAGE_LIST) != 0) {
                        openMessageList(args);
                    }
                    if ((args.flags & EventType.OPEN_HOMEWORK_EDITOR) != 0) {
                        openHomeworkEditor(args);
                    }
                }
            }
        }
    }

    private void openMessageList(EventArgs args) {
        Intent intent = new Intent();
        intent.putExtra("domain", args.argsString1);
        intent.putExtra(MessageListActivity.EXTRA_TYPE, args.argsString2);
        intent.setClass(context, MessageListActivity.class);
        context.startActivity(intent);
    }

    private void openImagePreview(EventArgs args) {
        // argsObject1 must be an ArrayList of Parcelable items, or the cast for the extra throws
        // ClassCastException; argsInt1 is the start index and argsBoolean the menu flag.
        @SuppressWarnings("unchecked")
        List<? extends android.os.Parcelable> data = (List<? extends android.os.Parcelable>) args.argsObject1;
        int index = args.argsInt1;
        boolean showMenu = args.argsBoolean;
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("ipdList", (ArrayList<? extends android.os.Parcelable>) data);
        intent.putExtra("index", index);
        intent.putExtra("withMenu", showMenu);
        intent.setClass(context, ImagePreviewActivity.class);
        context.startActivity(intent);
    }

    private void openHomeworkEditor(EventArgs args) {
        Intent intent = new Intent();
        intent.setClass(context, EditHomeworkDetailActivity.class);
        context.startActivity(intent);
    }

    private void openLockSetup() {
        // Needs the controller's Context to be an Activity, or the cast throws ClassCastException;
        // openLockSettings, openGuide and openGroupContacts cast the same way.
        LockSetupActivity.start((Activity) context);
    }

    private void openLockSettings(EventArgs args) {
        LockSettingActivity.start((Activity) context, args.argsString1, args.argsString2, args.argsString3);
    }

    private void openContactInfo(EventArgs args) {
        ContactOfMyInfoActivity.start(context, args.argsBoolean);
    }

    private void openMainActivity(EventArgs args) {
        // argsLong1 to argsLong3 go into the three id extras; an event posted without them sends
        // -1 for each.
        Intent intent = com.android.emailcommon.utility.IntentUtilities.createRestartAppIntent(context, HomePageActivity.class);
        intent.putExtra("ACCOUNT_ID", args.argsLong1);
        intent.putExtra("MAILBOX_ID", args.argsLong2);
        intent.putExtra("MESSAGE_ID", args.argsLong3);
        context.startActivity(intent);
    }

    private void openGuide(boolean firstStart) {
        GuideActivity.start((Activity) context, firstStart);
    }

    private void openAccountSetup() {
        Intent intent = new Intent();
        intent.setClass(context, AccountSetupBasics.class);
        context.startActivity(intent);
    }

    private void openNotificationDetail(EventArgs args) {
        // argsObject1 must be an Intent, or the cast throws.
        NotificationDetailActivity.start(context, (Intent) args.argsObject1);
    }

    private void openNotificationEditor(EventArgs args) {
        EditNotificationDetailActivity.start(context);
    }

    private void openNotificationMembers(EventArgs args) {
        NotificationMemberListActivity.start(context, args.argsString1, args.argsInt1, args.argsString2);
    }

    private void openChat(EventArgs args) {
        Intent intent = new Intent();
        intent.putExtra("chat_from_name", args.argsString1);
        intent.putExtra("chat_from_email", args.argsString2);
        intent.putExtra("chat_email", args.argsString3);
        intent.putExtra("chat_person", args.argsString4);
        intent.setClass(context, ChatActivity.class);
        context.startActivity(intent);
    }

    private void openServiceList(EventArgs args) {
        ServiceListActivity.launch(context, args.argsString1, args.argsString2);
    }

    private void openGroupContacts(EventArgs args) {
        GroupContactSelectionActivity.startForResult((Activity) context, args.argsString1, args.argsInt1);
    }

    private void openGroupMembers(EventArgs args) {
        // argsObject1 must be a GroupViewModel, or the cast throws.
        GroupMemberListActivity.start(context, (GroupViewModel) args.argsObject1, args.argsInt1);
    }

    /**
     * Outside a dispatch the handler is live at once; inside one it waits in pendingHandlers, so
     * it misses the event being delivered and any events nested inside it.
     */
    public void registerHandler(int i, EventHandler handler) {
        synchronized (this) {
            if (dispatchDepth > 0) {
                pendingHandlers.put(i, handler);
            } else {
                handlers.put(i, handler);
            }
        }
    }

    /**
     * During a dispatch the id is queued for removal and also dropped from pendingHandlers, so a
     * registration made earlier in the same dispatch is cancelled too.
     */
    public void unregisterHandler(int i) {
        synchronized (this) {
            if (dispatchDepth > 0) {
                pendingRemovals.add(i);
                pendingHandlers.remove(i);
            } else {
                handlers.remove(i);
            }
        }
    }

    /**
     * During a dispatch every current id is queued for removal, which also stops them receiving
     * the rest of this event; pendingHandlers is left alone, so handlers registered during the
     * dispatch still become live afterwards.
     */
    public void clearHandlers() {
        synchronized (this) {
            if (dispatchDepth > 0) {
                int size = handlers.size();
                for (int i = 0; i < size; i++) {
                    int key = handlers.keyAt(i);
                    pendingRemovals.add(key);
                }
            } else {
                handlers.clear();
            }
        }
    }

    /**
     * Plain argument bag; which slots mean what depends on the event, as read by the open methods
     * above.
     */
    public static class EventArgs {
        public long flags;
        public String argsString1;
        public String argsString2;
        public String argsString3;
        public String argsString4;
        public long argsLong1;
        public long argsLong2;
        public long argsLong3;
        public int argsInt1;
        public boolean argsBoolean;
        public Object argsObject1;
        public Object argsObject2;
    }

    /**
     * getEventMask is ANDed with the event flags, and any shared bit makes dispatch call handle.
     */
    public interface EventHandler {
        long getEventMask();

        void handle(EventArgs args);
    }

    /**
     * Each constant is a distinct single bit, bits 0 to 23, so events combine with | and are
     * tested with &.
     */
    public interface EventType {
        long FLAG_1 = 0x0000000000000001;
        long FLAG_2 = 0x0000000000000002;
        long OPEN_GUIDE = 0x0000000000000004;
        long OPEN_ACCOUNT_SETUP = 0x0000000000000008;

        long OPEN_CONTACT_INFO = 0x0000000000000010;
        long OPEN_MAIN = 0x0000000000000020;
        long FLAG_64 = 0x0000000000000040;
        long OPEN_LOCK_SETTINGS = 0x0000000000000080;

        long OPEN_LOCK_SETUP = 0x0000000000000100;
        long OPEN_NOTIFICATION_DETAIL = 0x0000000000000200;
        long FLAG_1024 = 0x0000000000000400;
        long OPEN_NOTIFICATION_EDITOR = 0x0000000000000800;

        long OPEN_CHAT = 0x0000000000001000;
        long OPEN_GROUP_CONTACTS = 0x0000000000002000;
        long OPEN_IMAGE_PREVIEW = 0x0000000000004000;
        long FLAG_32768 = 0x0000000000008000;

        long FLAG_65536 = 0x0000000000010000;
        long FLAG_131072 = 0x0000000000020000;
        long NOTIFICATION_NEW_REPLY = 0x0000000000040000;
        long OPEN_GROUP_MEMBERS = 0x0000000000080000;

        long OPEN_NOTIFICATION_MEMBERS = 0x0000000000100000;
        long OPEN_MESSAGE_LIST = 0x0000000000200000;      // 2097152
        long OPEN_HOMEWORK_EDITOR = 0x0000000000400000;   // 4194304
        long OPEN_SERVICE_LIST = 0x0000000000800000;      // 8388608
    }
}
