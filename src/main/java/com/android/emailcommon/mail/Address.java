package com.android.emailcommon.mail;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;

/**
 * One mailbox address with an optional personal name. Address lists are stored in the Message
 * columns fromList, toList and so on in the packed form pack() writes: addresses separated by
 * \u0001, each followed by \u0002 and its name when it has one. parse() and unpack() read
 * both that form and plain "Name <address>, address" text.
 */
public class Address {
    private static final char LIST_DELIMITER_EMAIL = '\u0001';
    private static final char LIST_DELIMITER_PERSONAL = '\u0002';
    private static final Address[] EMPTY_ADDRESS_ARRAY = new Address[0];

    private String mAddress;
    private String mPersonal;

    public Address(String address, String personal) {
        mAddress = address;
        setPersonal(personal);
    }

    public Address(String address) {
        this(address, null);
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPersonal() {
        return mPersonal;
    }

    /** The name to show: the personal name, or the address when there is none. */
    public String getName() {
        return TextUtils.isEmpty(mPersonal) ? mAddress : mPersonal;
    }

    public void setPersonal(String personal) {
        if (personal != null) {
            personal = personal.trim();
            if (personal.length() == 0) {
                personal = null;
            }
        }
        mPersonal = personal;
    }

    /**
     * Parses "Name <address>, address, ..." into addresses; entries without an address are
     * skipped. A packed list (as stored) is unpacked. Null or empty text gives an empty array.
     */
    public static Address[] parse(String addressList) {
        if (addressList == null || addressList.length() == 0) {
            return EMPTY_ADDRESS_ARRAY;
        }
        if (isPacked(addressList)) {
            return unpack(addressList);
        }
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(addressList);
        ArrayList<Address> addresses = new ArrayList<Address>();
        for (Rfc822Token token : tokens) {
            String address = token.getAddress();
            if (!TextUtils.isEmpty(address)) {
                addresses.add(new Address(address, token.getName()));
            }
        }
        return addresses.toArray(new Address[addresses.size()]);
    }

    public static Address[] parseList(String addressList) {
        return parse(addressList);
    }

    private static boolean isPacked(String addressList) {
        return addressList.indexOf(LIST_DELIMITER_EMAIL) != -1
                || addressList.indexOf(LIST_DELIMITER_PERSONAL) != -1;
    }

    /**
     * Reads a packed list (or plain address text) back into addresses.
     */
    public static Address[] unpack(String addressList) {
        if (addressList == null || addressList.length() == 0) {
            return EMPTY_ADDRESS_ARRAY;
        }
        if (!isPacked(addressList)) {
            return parse(addressList);
        }
        ArrayList<Address> addresses = new ArrayList<Address>();
        String[] entries = addressList.split(String.valueOf(LIST_DELIMITER_EMAIL));
        for (String entry : entries) {
            if (entry.length() == 0) {
                continue;
            }
            int p = entry.indexOf(LIST_DELIMITER_PERSONAL);
            if (p == -1) {
                addresses.add(new Address(entry, null));
            } else {
                addresses.add(new Address(entry.substring(0, p), entry.substring(p + 1)));
            }
        }
        return addresses.toArray(new Address[addresses.size()]);
    }

    /**
     * The first address of a packed list, or null when the list is empty.
     */
    public static Address unpackFirst(String addressList) {
        Address[] addresses = unpack(addressList);
        return addresses.length > 0 ? addresses[0] : null;
    }

    /**
     * Packs addresses for storage; null or empty gives null.
     */
    public static String pack(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(LIST_DELIMITER_EMAIL);
            }
            sb.append(addresses[i].getAddress());
            if (addresses[i].getPersonal() != null) {
                sb.append(LIST_DELIMITER_PERSONAL);
                sb.append(addresses[i].getPersonal());
            }
        }
        return sb.toString();
    }

    /**
     * The addresses as text that parse() reads back: "Name <address>, address".
     */
    public static String join(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(addresses[i].toString());
        }
        return sb.toString();
    }

    /** "Name <address>", or just the address when there is no name. */
    @Override
    public String toString() {
        if (mPersonal != null && !mPersonal.equals(mAddress)) {
            return "\"" + mPersonal.replace("\"", "") + "\" <" + mAddress + ">";
        }
        return mAddress;
    }
}
