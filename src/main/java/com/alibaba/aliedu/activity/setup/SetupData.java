/*
 * Holds the state of the whole account-setup flow in one shared instance: the flow mode, the
 * Account being edited, credentials, name and description, check flags, policy and the
 * authenticator response. Every static accessor goes through getInstance, so all screens read and
 * write the same object. startFlow or restartFlow begin a flow by resetting every field and
 * setting the mode; setPolicy relies on the Account that reset creates. Because the class is
 * Parcelable, saveToBundle can put the instance into a Bundle and loadFromBundle can bring it
 * back, replacing the shared instance; writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.alibaba.aliedu.activity.setup;

import android.accounts.AccountAuthenticatorResponse;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;

/**
 * Simple data carrier class, for storing all of the state for the entire setup flow.
 * It is kept in a single, global instance.
 */
public class SetupData implements Parcelable {

    /**
     * Bundle key used by both saveToBundle and loadFromBundle.
     */
    public static final String EXTRA_KEY = "com.alibaba.aliedu.setupdata";

    /**
     * FLOW_MODE_NONE is -1, so it has no entry in FLOW_mode_NAMES; the other values double as
     * indexes into that array.
     */
    public static final int FLOW_MODE_NONE = -1;
    public static final int FLOW_MODE_NORMAL = 0;
    public static final int FLOW_MODE_EAS = 1;
    public static final int FLOW_MODE_POP_IMAP = 2;
    public static final int FLOW_MODE_EDIT = 3;
    public static final int FLOW_MODE_FORCE = 4;
    public static final int FLOW_MODE_RETURN_TO_CREDENTIALS = 5;
    public static final int FLOW_MODE_RETURN_TO_LASTSCREEN = 6;

    /**
     * Names used by describe, indexed by mode: index 0 is FLOW_MODE_NORMAL and index 6 is
     * FLOW_MODE_RETURN_TO_LASTSCREEN, so the order must match the constants.
     */
    private static final String[] FLOW_mode_NAMES = {
            "normal",
            "eas",
            "pop/imap",
            "edit",
            "force",
            "rtc",
            "rtl"
    };

    /**
     * Bit values OR-ed into flags; setFlags(3) makes isIncoming and isOutgoing true and
     * isAccountDeletion false.
     */
    public static final int FLAGS_INCOMING = 1;
    public static final int FLAGS_OUTGOING = 2;
    public static final int FLAGS_ACCOUNT_DELETION = 4;

    /**
     * The flow mode for setting up an account.
     */
    private int flow_mode = FLOW_MODE_NORMAL;

    /**
     * The account being edited, loaded and saved by this set of activities.
     */
    private Account account = null;

    private String username;
    private String password;
    private String accountName;
    private String description;
    private int flags = 0;
    private boolean enabled = true;

    /**
     * Temporary storage for policy; setPolicy also puts it into the Account object.
     */
    private Policy policy;

    private boolean autoSetup = false;

    private boolean isDefault = false;

    /**
     * Android account-manager response carried through the flow and written to the parcel like the
     * other fields.
     */
    private AccountAuthenticatorResponse authenticatorResponse = null;


    /**
     * Singleton instance
     */
    private static SetupData instance = null;

    /**
     * Constructor for singleton creation
     */
    private SetupData() {
    }

    /**
     * Constructor for reading from a Parcel
     */
    public SetupData(Parcel in) {
        // This class's loader is passed so the nested Account, Policy and response Parcelables can
        // be created. Reads follow writeToParcel field for field, and booleans are rebuilt from
        // ints where only 1 means true.
        ClassLoader classLoader = this.getClass().getClassLoader();
        flow_mode = in.readInt();
        account = in.readParcelable(classLoader);
        username = in.readString();
        password = in.readString();
        accountName = in.readString();
        description = in.readString();
        flags = in.readInt();
        enabled = in.readInt() == 1;
        policy = in.readParcelable(classLoader);
        autoSetup = in.readInt() == 1;
        isDefault = in.readInt() == 1;
        authenticatorResponse = in.readParcelable(classLoader);
    }

    /**
     * Creates the instance on first use. It shares the class lock with loadFromBundle, so a
     * restore and a first creation can't interleave.
     */
    synchronized public static SetupData getInstance() {
        if (instance == null) {
            instance = new SetupData();
        }
        return instance;
    }

    /**
     * Each accessor fetches the instance on every call, so after loadFromBundle it acts on the
     * restored object rather than the old one.
     */
    public static int getFlow() {
        return SetupData.getInstance().flow_mode;
    }

    public static void setFlow(int mode) {
        SetupData.getInstance().flow_mode = mode;
    }

    public static Account getAccount() {
        return SetupData.getInstance().account;
    }

    public static void setAccount(Account account) {
        SetupData.getInstance().account = account;
    }

    public static String getUsername() {
        return SetupData.getInstance().username;
    }

    public static void setUsername(String username) {
        SetupData.getInstance().username = username;
    }

    public static String getPassword() {
        return SetupData.getInstance().password;
    }

    public static void setPassword(String password) {
        SetupData.getInstance().password = password;
    }

    public static String getAccountName() {
        return SetupData.getInstance().accountName;
    }

    public static void setAccountName(String name) {
        SetupData.getInstance().accountName = name;
    }

    public static String getDescription() {
        return SetupData.getInstance().description;
    }

    public static void setDescription(String description) {
        SetupData.getInstance().description = description;
    }

    public static void setFlags(int flags) {
        SetupData.getInstance().flags = flags;
    }

    /**
     * Bit test on flags: for example, flags 5 (1|4) gives true here and in isAccountDeletion, and
     * false in isOutgoing.
     */
    public static boolean isIncoming() {
        return ((SetupData.getInstance().flags & SetupData.FLAGS_INCOMING) != 0);
    }

    public static boolean isOutgoing() {
        return ((SetupData.getInstance().flags & SetupData.FLAGS_OUTGOING) != 0);
    }

    public static boolean isAccountDeletion() {
        return ((SetupData.getInstance().flags & SetupData.FLAGS_ACCOUNT_DELETION) != 0);
    }

    public static boolean isEnabled() {
        return SetupData.getInstance().enabled;
    }

    public static void setEnabled(boolean on) {
        SetupData.getInstance().enabled = on;
    }

    public static Policy getPolicy() {
        return SetupData.getInstance().policy;
    }

    /**
     * account must be non-null here. reset always leaves a fresh Account, but startFlow may put a
     * null one in its place.
     */
    public static void setPolicy(Policy policy) {
        SetupData setupData = SetupData.getInstance();
        setupData.policy = policy;
        setupData.account.mPolicy = policy;
    }

    public static boolean isAutoSetup() {
        return SetupData.getInstance().autoSetup;
    }

    public static void setAutoSetup(boolean autoSetup) {
        SetupData.getInstance().autoSetup = autoSetup;
    }

    public static boolean isDefault() {
        return SetupData.getInstance().isDefault;
    }

    public static void setDefault(boolean isDefault) {
        SetupData.getInstance().isDefault = isDefault;
    }

    public static AccountAuthenticatorResponse getAuthenticatorResponse() {
        return SetupData.getInstance().authenticatorResponse;
    }

    public static void setAuthenticatorResponse(AccountAuthenticatorResponse authenticatorResponse) {
        SetupData.getInstance().authenticatorResponse = authenticatorResponse;
    }

    /**
     * Resets the state and sets the mode, keeping the empty Account that reset made.
     */
    public static void restartFlow(int mode) {
        SetupData setupData = SetupData.getInstance();
        setupData.reset();
        setupData.flow_mode = mode;
    }

    /**
     * Same as restartFlow, then puts the given Account in place of the fresh one.
     */
    public static void startFlow(int mode, Account account) {
        SetupData setupData = SetupData.getInstance();
        setupData.reset();
        setupData.flow_mode = mode;
        setupData.account = account;
    }

    /**
     * Reset all setup state except the flow mode.
     */
    void reset() {
        // Every field except flow_mode goes back to its initial value, except account, which gets
        // a new empty Account instead of the declared null.
        this.policy = null;
        this.autoSetup = false;
        this.enabled = true;
        this.flags = 0;
        this.account = new Account();
        this.isDefault = false;
        this.username = null;
        this.password = null;
        this.accountName = null;
        this.description = null;
        this.authenticatorResponse = null;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags argument is ignored; this.flags is the field. The field order here defines the
        // format the Parcel constructor reads, so both must change together.
        dest.writeInt(flow_mode);
        // Null Parcelables are allowed, and readParcelable returns null for them.
        dest.writeParcelable(account, 0);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(accountName);
        dest.writeString(description);
        dest.writeInt(this.flags);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeParcelable(policy, 0);
        dest.writeInt(autoSetup ? 1 : 0);
        dest.writeInt(isDefault ? 1 : 0);
        dest.writeParcelable(authenticatorResponse, 0);
    }

    /**
     * The Parcelable framework uses this to rebuild a SetupData from a Parcel, as happens when
     * loadFromBundle calls getParcelable.
     */
    public static final Creator<SetupData> CREATOR = new Creator<SetupData>() {
        @Override
        public SetupData createFromParcel(Parcel parcel) {
            return new SetupData(parcel);
        }

        @Override
        public SetupData[] newArray(int i) {
            return new SetupData[i];
        }
    };

    public static void saveToBundle(Bundle toBundle) {
        // Puts the live instance into the bundle; it is flattened through writeToParcel only when
        // the bundle itself is parceled.
        toBundle.putParcelable(EXTRA_KEY, SetupData.getInstance());
    }

    synchronized public static SetupData loadFromBundle(Bundle fromBundle) {
        // When the key is present, the stored object becomes the shared instance; otherwise the
        // current instance is returned, created if needed.
        if (fromBundle != null && fromBundle.containsKey(EXTRA_KEY)) {
            instance = (SetupData) fromBundle.getParcelable(EXTRA_KEY);
            return instance;
        }
        return SetupData.getInstance();
    }

    /**
     * Dump the current state of the object
     *
     * @return a dump string that shows the current state of the most important variables.
     */
    public static String describe() {
        StringBuilder sb = new StringBuilder("SetupData");
        SetupData instance = getInstance();
        // Example: flow 1 with flags 3 yields parts such as ":flow=eas" and ":check=in+out+",
        // while the password only ever appears as "*".
        sb.append(":flow=" + ((instance.flow_mode == FLOW_MODE_NONE) ? "none"
                : FLOW_mode_NAMES[instance.flow_mode]));
        sb.append(":acct=" + ((instance.account == null) ? "none"
                : instance.account.mId));
        if (instance.username != null) {
            sb.append(":user=" + instance.username);
        }
        if (instance.password != null) {
            sb.append(":pass=*");
        }
        if (instance.accountName != null) {
            sb.append(":name=" + instance.accountName);
        }
        if (instance.description != null) {
            sb.append(":desc=" + instance.description);
        }
        sb.append(":a/d=" + instance.enabled);
        sb.append(":auto=" + instance.autoSetup);
        sb.append(":default=" + instance.isDefault);
        sb.append(":check=");
        // isIncoming and the other checks call getInstance again, which returns the same object as
        // the local instance here.
        if (isIncoming()) {
            sb.append("in+");
        }
        if (isOutgoing()) {
            sb.append("out+");
        }
        if (isAccountDeletion()) {
            sb.append("a/d");
        }
        sb.append(":policy=" + ((instance.policy == null) ? "none" : "exists"));
        return sb.toString();
    }
}
