/*
 * A stand-in for the app's server (local replacement for runs and tests), not the maker's code.
 * ChangeLog numbers the changes of one store's folders (ItemStore, GroupSpace) and answers a sync
 * key with the changes that came after it.
 */
package com.alibaba.aliedu.localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Every change gets the next number of one sequence. A sync key is "epoch-number": the changes
 * after that number are what the next sync returns, and the key of the last change returned is
 * the new key. A key of another epoch (an earlier server) or from the future is not ours.
 */
final class ChangeLog {

    private static final class Entry {
        final long seq;
        final JsonObject item;

        Entry(long seq, JsonObject item) {
            this.seq = seq;
            this.item = item;
        }
    }

    /** A folder's copy of each item, by item id, and the log of its changes. */
    static class Folder {
        final LinkedHashMap<String, JsonObject> live = new LinkedHashMap<String, JsonObject>();
        private final List<Entry> log = new ArrayList<Entry>();
    }

    private final String epoch;
    private long lastSeq;

    ChangeLog(String prefix) {
        epoch = prefix + Long.toString(System.currentTimeMillis(), 36);
    }

    /** Puts a copy in the folder and logs the change; the action goes into the logged copy. */
    void record(Folder f, JsonObject copy, int action) {
        String itemId = Exchange.str(copy, "itemId");
        if (action == 3) {
            f.live.remove(itemId);
        } else {
            f.live.put(itemId, copy);
        }
        JsonObject logged = copy.deepCopy();
        logged.addProperty("action", action);
        f.log.add(new Entry(++lastSeq, logged));
    }

    /** The key of the last change made. */
    String lastKey() {
        return epoch + "-" + lastSeq;
    }

    /** The number in a key of this server, or -1 when the key is not ours (or from the future). */
    long seqOf(String key) {
        if (key == null || !key.startsWith(epoch + "-")) {
            return -1;
        }
        try {
            long seq = Long.parseLong(key.substring(epoch.length() + 1));
            return seq <= lastSeq ? seq : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Adds to list the folder's changes after number after, at most window of them, and answers
     * with "syncKey" (unchanged when there were none) and "more".
     */
    void changesAfter(Folder f, long after, int window, String syncKey, JsonArray list, JsonObject out) {
        List<Entry> pending = new ArrayList<Entry>();
        for (Entry e : f.log) {
            if (e.seq > after) {
                pending.add(e);
            }
        }
        boolean more = false;
        String newKey = syncKey;
        if (!pending.isEmpty()) {
            int n = Math.min(window, pending.size());
            for (int i = 0; i < n; i++) {
                list.add(pending.get(i).item.deepCopy());
            }
            more = pending.size() > n;
            newKey = epoch + "-" + pending.get(n - 1).seq;
        }
        out.addProperty("syncKey", newKey);
        out.addProperty("more", more);
    }
}
