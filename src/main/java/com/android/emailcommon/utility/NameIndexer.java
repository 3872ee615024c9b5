package com.android.emailcommon.utility;

import java.util.ArrayList;

/**
 * Splits a name into index entries for the recipient lookup: each Han character becomes an entry
 * of its own carrying its pinyin, and each run of other characters one entry of its kind.
 */
public class NameIndexer {

    /** A run of Latin letters and digits. */
    private static final int MATCH_LATIN = 1;
    /** One Han character, indexed by its pinyin. */
    private static final int MATCH_PINYIN = 2;
    /** Anything else (punctuation, other scripts). */
    private static final int MATCH_OTHER = 3;

    public static class IndexEntry {
        /** MATCH_LATIN, MATCH_PINYIN or MATCH_OTHER. */
        public int matchType;
        /** The pinyin of a Han character, upper case (e.g. "ZHANG"); null for the other kinds. */
        public String pinyin;
        /** What the entry is found by: the pinyin for a Han character, else the source text. */
        public String text;

        IndexEntry(int matchType, String pinyin, String text) {
            this.matchType = matchType;
            this.pinyin = pinyin;
            this.text = text;
        }
    }

    private static final NameIndexer sInstance = new NameIndexer();

    public static NameIndexer getInstance() {
        return sInstance;
    }

    private NameIndexer() {
    }

    /**
     * The entries of the name, in the order of its characters. Spaces only separate runs. Null or
     * empty gives an empty list.
     */
    public ArrayList<IndexEntry> lookup(String name) {
        ArrayList<IndexEntry> entries = new ArrayList<IndexEntry>();
        if (name == null) {
            return entries;
        }
        StringBuilder run = new StringBuilder();
        int runType = 0;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isWhitespace(c)) {
                flush(entries, run, runType);
                runType = 0;
                continue;
            }
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                flush(entries, run, runType);
                runType = 0;
                String spelled = TextSpelling.spell(c);
                if (spelled.length() == 1 && spelled.charAt(0) == c) {
                    // no reading known
                    entries.add(new IndexEntry(MATCH_OTHER, null, spelled));
                } else {
                    String pinyin = spelled.toUpperCase();
                    entries.add(new IndexEntry(MATCH_PINYIN, pinyin, pinyin));
                }
                continue;
            }
            int type = (c < 0x80 && Character.isLetterOrDigit(c)) ? MATCH_LATIN : MATCH_OTHER;
            if (type != runType) {
                flush(entries, run, runType);
                runType = type;
            }
            run.append(c);
        }
        flush(entries, run, runType);
        return entries;
    }

    private static void flush(ArrayList<IndexEntry> entries, StringBuilder run, int runType) {
        if (run.length() > 0) {
            entries.add(new IndexEntry(runType, null, run.toString()));
            run.setLength(0);
        }
    }
}
