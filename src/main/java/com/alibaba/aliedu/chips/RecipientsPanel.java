/*
 * Keeps the recipient entries in a list and shows them as ChipItemView children of the wrapping
 * layout, with an optional RecipientsEditor as the last child. At most MAX_VISIBLE_CHIPS chips are
 * shown; beyond that, a chip labeled with the total count takes the last visible place.
 * setExpanded and relayoutChips rebuild every chip from the list in expanded or collapsed form.
 * Text still being typed is held as a pending entry until commitPendingInput adds it. Removals
 * notify the ChipsChangeListener with 0 and additions with 1, and delete presses first select and
 * then remove the chip just before the editor.
 */
package com.alibaba.aliedu.chips;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.alibaba.aliedu.R;
import com.alibaba.aliedu.notification.EditNotificationDetailActivity;
import com.android.emailcommon.mail.Address;

import java.util.ArrayList;
import java.util.List;

public class RecipientsPanel extends MultiLineRelativeLayout {

    /**
     * 最多显示的联系人个数，超出的人数以省略的形式显示在最后一个联系人上
     */
    private static final int MAX_VISIBLE_CHIPS = 6;

    public static final int MODE_NORMAL = 0;
    public static final int MODE_EDIT = 1;
    public static final int MODE_SELECT = 2;


    /**
     * The ChipItemView currently selected.
     */
    private ChipItemView selectedChip;

    private Handler uiHandler;

    private ChipsChangeListener changeListener;

    /**
     * Entry built from the editor's text. getAllAddresses includes it, but it joins recipients
     * only through commitPendingInput.
     */
    private RecipientEntry pendingRecipient;

    /**
     * Listener given to each chip; when null, chips use defaultClickListener.
     */
    private OnClickListener chipClickListener;

    /**
     * Count passed to the single labeled chip in collapsed mode. It is set only through
     * setOverflowCount.
     */
    private int overflowCount;
    /**
     * The recipients displayed in this panel.
     */
    private ChipList recipients = new ChipList();

    private boolean expanded = false;

    /**
     * Static, so chips from every panel draw from one counter and get distinct positive ids.
     * updateRules links chips to each other by these ids.
     */
    private static int nextChipId = 1;

    public interface ChipsChangeListener {
        void onChipsChanged(RecipientsPanel recipientsPanel, int changeType);
    }

    public RecipientsPanel(Context context) {
        super(context);
        updateSpace();
    }

    public RecipientsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateSpace();
    }

    public RecipientsPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateSpace();
    }

    public void setBaseClickListener(View.OnClickListener listener) {
        super.setOnClickListener(listener);
    }

    /**
     * Called from every constructor. Because the base setters keep only the first positive value,
     * this spacing is what all later chips get.
     */
    private void updateSpace() {
        int horizontal = (int) getResources().getDimension(R.dimen.recipient_horizontal_space);
        int vertical = (int) getResources().getDimension(R.dimen.recipient_vertical_space);
        setHorizontalSpace(horizontal);
        setVerticalSpace(vertical);
    }

    public void setUiHandler(Handler uiHandler) {
        this.uiHandler = uiHandler;
    }

    public void setChipClickListener(OnClickListener clickListener) {
        chipClickListener = clickListener;
    }

    public int getRecipientCount() {
        int count = 0;
        if (recipients != null) {
            count += recipients.size();
        }
        return count;
    }

    public void setPendingInput(Editable editable) {
        // The raw editor text, untrimmed, becomes both the name and the address. Null or empty
        // text drops any pending entry.
        if (editable != null && !TextUtils.isEmpty(editable.toString())) {
            String addr = editable.toString();
            pendingRecipient = new RecipientEntry(addr, addr);
        } else {
            pendingRecipient = null;
        }
    }

    public void commitPendingInput() {
        if (pendingRecipient != null) {
            // The entry goes through addRecipient's duplicate check, and the pending entry is
            // cleared whether or not it was added.
            addRecipient(pendingRecipient, true);
        }
        pendingRecipient = null;
    }

    public void clearPendingInput() {
        pendingRecipient = null;
    }

    public RecipientEntry getPendingRecipient() {
        return pendingRecipient;
    }

    private ChipItemView createChip(RecipientEntry recipientEntry) {
        ChipItemView chipItemView = createChipLabeled(recipientEntry, false, 0);
        return chipItemView;
    }

    /**
     * The RecipientEntry is stored as the view tag, which removeChip uses to find the entry to
     * delete from the list. The listener chosen here is fixed for the chip's lifetime.
     */
    private ChipItemView createChipLabeled(RecipientEntry recipientEntry, boolean number, int count) {
        ChipItemView chipItemView = ChipItemView.inflate(getContext());
        // The id comes from a running counter. updateRules links chips to each other by these
        // ids.
        chipItemView.setId(nextChipId++);
        String name = recipientEntry.getDisplayName();
        if (number && count > 1) {
            // The count suffix is added only when number is true and count exceeds 1. For example,
            // with 9 recipients the labeled chip shows the name followed by the ellipsis format
            // filled with 9.
            name = name + String.format(getResources().getString(R.string.aliedu_recipients_panel_ellipsis), count);
        }
        String address = recipientEntry.getAddress();
        chipItemView.setText(name);
        chipItemView.setAddress(address);
        chipItemView.setChosen(false);
        chipItemView.setTag(recipientEntry);

        if (chipClickListener != null) {
            chipItemView.setOnClickListener(chipClickListener);
            chipItemView.setStyle(ChipItemView.TYPE_CLICKABLE);
        } else {
            chipItemView.setOnClickListener(defaultClickListener);
            chipItemView.setStyle(ChipItemView.TYPE_PLAIN);
        }

        return chipItemView;
    }

    /**
     * Replaces both chip listeners, so chips created afterwards use this listener, while existing
     * chips keep theirs. setBaseClickListener is the way to set a listener on the panel itself.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        chipClickListener = listener;
        defaultClickListener = listener;
    }

    private OnClickListener defaultClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            RecipientsPanel tos = RecipientsPanel.this;

            // Clicks are ignored in single-line mode; otherwise a click on a chip expands a
            // collapsed panel.
            if (tos.isSingleLine()) {
                return;
            }

            int childCount = tos.getChildCount();
            View last = tos.getChildAt(childCount - 1);
            int position = 0;
            for (position = 0; position < childCount - 1; position++) {
                View chip = tos.getChildAt(position);
                if (chip.equals(v)) {
                    break;
                }
            }
            // not found: fall back to the first child
            if (position >= childCount - 1) {
                position = 0;
            }
            int nextIndex = position + 1;
            if (nextIndex != childCount) {
                View nextView = tos.getChildAt(nextIndex);
            }
            if (v instanceof ChipItemView && !expanded) {
                setExpanded(true);
            }
        }
    };

    private void removeChip(ChipItemView chip) {
        // The entry is removed from the list by its tag before the view is removed. The hint is
        // cleared and listeners are notified with 0 even when no chip was removed.
        if (chip != null && chip.getTag() != null && recipients != null) {
            if (recipients.size() > 0) {
                recipients.remove(chip.getTag());
            }
            removeView(chip);
            selectedChip = null;
        }

        clearEditorHint();

        if (changeListener != null) {
            changeListener.onChipsChanged(this, 0);
        }
    }

    public boolean hasRecipient(String addr) {
        if (recipients != null) {
            for (RecipientEntry recipient : recipients) {
                if (recipient.getAddress().equals(addr)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasRecipients() {
        return recipients.size() > 0;
    }

    /**
     * Returns the index just before a trailing RecipientsEditor, so new chips stay in front of the
     * input field; with no editor it returns the end.
     */
    public int getInsertIndex() {
        if (getChildCount() == 0) {
            return 0;
        }

        View last = super.getChildAt(super.getChildCount() - 1);
        if (last instanceof RecipientsEditor) {
            return getChildCount() - 1;
        } else {
            return getChildCount();
        }
    }

    /**
     * An entry whose address equals an existing one is dropped with no notification. Below the
     * cap, the chip is inserted before the editor. Once the list exceeds the cap, child 5 is
     * removed and a chip for recipients.get(5), labeled with the list size, is appended at the
     * end. For example, adding a 7th recipient when 6 children exist shows recipient 5 labeled
     * with 7. A null entry still notifies with 1.
     */
    public void addRecipient(RecipientEntry entry, boolean overflowCheck) {
        if (recipients == null) {
            recipients = new ChipList();
        }

        if (entry != null) {
            String addr = entry.getAddress();
            for (int i = 0; i < recipients.size(); i++) {
                String existsAddr = recipients.get(i).getAddress();
                if (addr.equals(existsAddr)) {
                    Log.d(TAG, "find the same recipient email, so return");
                    return;
                }
            }

            recipients.add(entry);

            if (getChildCount() < MAX_VISIBLE_CHIPS) { // max length
                addChipView(createChip(entry), getInsertIndex());
            } else if (recipients.size() > MAX_VISIBLE_CHIPS) { // overflow
                int index = MAX_VISIBLE_CHIPS - 1;
                View overflow = getChildAt(index);
                removeView(overflow);
                ChipItemView chip = createChipLabeled(recipients.get(index),
                        true, recipients.size());
                addChipView(chip);
            }
        }

        if (changeListener != null) {
            changeListener.onChipsChanged(this, 1);
        }
    }

    public void setExpanded(boolean expanded) {
        // The rebuild also happens when the state is unchanged as long as there is more than one
        // child. Expanding first asks an EditNotificationDetailActivity host to hide its keyboard.
        if ((this.expanded != expanded) || getChildCount() > 1) {
            if (expanded) {
                // Hide the keyboard before expanding.
                final Context context = getContext();
                if (context instanceof EditNotificationDetailActivity) {
                    ((EditNotificationDetailActivity)context).hideKeyboard();
                }
            }
            RecipientsPanel.this.expanded = expanded;
            rebuildChips(expanded);
        }
    }

    public void relayoutChips(){
        rebuildChips(expanded);
    }

    /**
     * Starts by removing every child, including any editor. When expanded, it adds up to six chips
     * in list order; at the seventh entry it removes child 5 and appends a labeled chip built from
     * that seventh entry. For example, with 8 recipients the chips show entries 0–4 and then entry
     * 6 labeled with 8. Collapsed mode shows only the first entry, labeled with overflowCount.
     */
    private void rebuildChips(boolean expand) {
        clearChips();

        if (expand) {
            for (int i = 0; i < recipients.size(); i++) {
                RecipientEntry entry = recipients.get(i);
                if (getChildCount() < MAX_VISIBLE_CHIPS) { // max length
                    ChipItemView chip = createChip(entry);
                    int insertIndx = getInsertIndex();
                    addChipView(chip, insertIndx);
                } else if (recipients.size() > MAX_VISIBLE_CHIPS) { // overflow
                    View overflow = getChildAt(MAX_VISIBLE_CHIPS - 1);
                    removeView(overflow);
                    ChipItemView chip = createChipLabeled(entry, true, recipients.size());
                    addChipView(chip);
                    break;
                }
            }
        } else {
            if (recipients.size() > 0) {
                RecipientEntry entry = recipients.get(0);
                ChipItemView overflow = createChipLabeled(entry, true, overflowCount);
                addChipView(overflow, getInsertIndex());
            }

        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public RecipientEntry getRecipient(int idx) {
        return recipients.get(idx);
    }

    public void clearChips() {
        // Goes through the overridden removeViews, so the layout is refreshed after every child is
        // removed.
        removeViews(0, getChildCount());
    }

    private RecipientsEditor getTrailingEditor() {
        // On an empty panel, getChildAt(-1) returns null, so the result is null.
        View lastView = getChildAt(getChildCount() - 1);
        if (lastView instanceof RecipientsEditor) {
            return (RecipientsEditor) lastView;
        } else {
            return null;
        }
    }

    public void clearEditorHint() {
        View lastView = getChildAt(getChildCount() - 1);
        if (lastView instanceof RecipientsEditor) {
            ((RecipientsEditor) lastView).setHint("");
        }
    }

    public void deselectChip() {
        if (selectedChip != null) {
            selectedChip.setChosen(false);
            selectedChip = null;
        }
    }

    public boolean hasSelectedChip() {
        return selectedChip != null && selectedChip.isChosen();
    }

    public ChipList getRecipients() {
        if (recipients == null) {
            recipients = new ChipList();
        }
        return recipients;
    }

    /**
     * Duplicates inside newRecipients are skipped by hasRecipient, since the list is filled as it
     * goes. Every entry gets a chip here with no cap on visible chips.
     */
    public void setRecipients(ChipList newRecipients) {
        if (recipients == null) {
            recipients = new ChipList();
        }
        recipients.clear();
        if (newRecipients.size() == 0) {
            clearChips();
        } else {
            clearChips();
            for (RecipientEntry entry : newRecipients) {
                String addr = entry.getAddress();
                if (!hasRecipient(addr)) {
                    recipients.add(entry);
                    ChipItemView chip = createChip(entry);
                    addChipView(chip, getInsertIndex());
                }
            }
        }
        clearEditorHint();
    }

    public void clearRecipients() {
        if (recipients != null) {
            recipients.clear();
            clearChips();
        }
    }

    /**
     * 删除已选联系人
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each press works on the chip just before the last child, which is assumed to be the
        // editor. A press with at most one child is consumed without changes. Example with
        // children [A, B, editor]: the first delete selects B, the second removes B and clears the
        // selection, and the third selects A. If a different selected chip is chosen, that chip is
        // removed instead.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            int childCount = getChildCount();
            if (childCount <= 1) {
                return true;
            }

            childCount -= 2;
            ChipItemView view = (ChipItemView) getChildAt(childCount);
            if (selectedChip != null) {
                if (view.equals(selectedChip)) {
                    if (selectedChip.isChosen()) {
                        removeChip(view);
                    } else {
                        selectedChip.setChosen(true);
                    }
                } else {
                    if (selectedChip.isChosen()) {
                        removeChip(selectedChip);
                    }
                }
            } else {
                selectedChip = view;
                selectedChip.setChosen(true);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public ChipsChangeListener getChangeListener() {
        return changeListener;
    }

    public void setChangeListener(ChipsChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Joins with commas every address that fails both the SMS address check and the email pattern.
     * The result is empty when allowAny is true or every address passes.
     */
    public String getInvalidAddresses(boolean allowAny) {
        String addr;
        StringBuilder sb = new StringBuilder();

        for (RecipientEntry recipient : recipients) {
            addr = recipient.getAddress();
            if (!isValidAddress(addr, allowAny)) {
                if (sb.length() != 0) {
                    sb.append(",");
                }
                sb.append(addr);
            }
        }
        return sb.toString();
    }

    public String joinAddresses(String separator) {
        String addr;
        // A null or empty separator defaults to a comma.
        if (TextUtils.isEmpty(separator)) {
            separator = ",";
        }

        StringBuilder sb = new StringBuilder();
        for (RecipientEntry recipient : recipients) {
            addr = recipient.getAddress();
            if (sb.length() != 0) {
                sb.append(separator);
            }
            sb.append(addr);
        }

        return sb.toString();
    }

    public List<String> getAllAddresses() {
        List<String> fullList = new ArrayList<String>();
        if (recipients != null) {
            for (RecipientEntry entry : recipients) {
                fullList.add(entry.getAddress());
            }
        }
        // The pending entry comes last and is not checked against the list for duplicates.
        if (pendingRecipient != null) {
            fullList.add(pendingRecipient.getAddress());
        }
        return fullList;
    }

    public boolean hasSpecialRecipient() {
        boolean hasSpecial = false;
        for (RecipientEntry entry : recipients) {
            // Returns true as soon as any recipient address matches the email pattern.
            if (isEmailAddress(entry.getAddress())){
                hasSpecial = true;
                break;
            }
        }
        return hasSpecial;
    }

    private boolean isValidAddress(String addr, boolean allowAny) {
        return allowAny || PhoneNumberUtils.isWellFormedSmsAddress(addr) || isEmailAddress(addr);
    }

    private static boolean isEmailAddress(String addr) {
        return addr != null && Patterns.EMAIL_ADDRESS.matcher(addr).matches();
    }

    /**
     * Each address uses its personal part as the display name, which RecipientEntry replaces with
     * the address when blank. hasRecipient skips addresses already in the list, then the panel is
     * forced into expanded form and rebuilt.
     */
    public void addAddresses(Address[] addresses) {
        for (Address address : addresses) {
            String addr = address.getAddress();
            for (int i = 0; i < recipients.size(); i++) {
                String existsAddr = recipients.get(i).getAddress();
                if (addr.equals(existsAddr)) {
                    Log.d(TAG, "find the same recipient email, continue");
                }
            }
            if (!hasRecipient(addr)) {
                recipients.add(new RecipientEntry(address.getPersonal(), address.getAddress()));
            }
        }

        expanded = true;
        rebuildChips(true);
    }

    public void setOverflowCount(int overflowCount) {
        this.overflowCount = overflowCount;
    }
}
