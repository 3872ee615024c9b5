/*
 * Maps each settings entry's title string resource to an int bit mask built from the single-bit
 * constants, or to FLAG_CATEGORY for section headers. The table is filled once in a static block.
 * Because it is a LinkedHashMap, iterating it yields entries in insertion order.
 */
package com.alibaba.aliedu.activity.setup;

import com.alibaba.aliedu.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Flags of the settings entries, keyed by their title string resource.
 */
public class ProviderSettingFlags {

    public static final int FLAG_NONE = 0;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_FOUR = 4;
    public static final int FLAG_EIGHT = 8;
    public static final int FLAG_SIXTEEN = 16;
    public static final int FLAG_THIRTY_TWO = 32;
    /**
     * Equals 8388608, well above the other flags, so a category mask never overlaps item bits.
     */
    public static final int FLAG_CATEGORY = 1<<23;

    /**
     * Public and mutable, so callers read it directly; insertion order is preserved for iteration.
     */
    public static Map<Integer,Integer> settingsFlags = new LinkedHashMap<Integer, Integer>();

    static {
        settingsFlags.put(R.string.edu_settings_category_personal,FLAG_CATEGORY);
        // FLAG_ONE | FLAG_TWO combines to 3.
        settingsFlags.put(R.string.edu_settings_item_role, FLAG_ONE | FLAG_TWO);
        settingsFlags.put(R.string.edu_settings_category_role,FLAG_ONE | FLAG_TWO);
        // Combines to 1 + 8 + 32 = 41.
        settingsFlags.put(R.string.edu_settings_item_head_icon, FLAG_ONE | FLAG_EIGHT | FLAG_THIRTY_TWO);
        settingsFlags.put(R.string.edu_settings_category_privacy,FLAG_CATEGORY);
        settingsFlags.put(R.string.edu_settings_item_share_phone_num, FLAG_FOUR | FLAG_SIXTEEN);
        // Combines to 2 + 4 + 16 + 32 = 54.
        settingsFlags.put(R.string.edu_settings_item_dnd, FLAG_TWO | FLAG_FOUR | FLAG_SIXTEEN | FLAG_THIRTY_TWO);
        settingsFlags.put(R.string.edu_settings_category_account,FLAG_CATEGORY);
        settingsFlags.put(R.string.edu_settings_item_account, FLAG_ONE | FLAG_TWO);
        settingsFlags.put(R.string.edu_settings_item_reset_password, FLAG_ONE);
        settingsFlags.put(R.string.edu_settings_category_about,FLAG_CATEGORY);
        // Putting the same key again replaces FLAG_CATEGORY with 3, while the entry keeps its
        // earlier position in iteration order.
        settingsFlags.put(R.string.edu_settings_category_about, FLAG_ONE | FLAG_TWO);
        settingsFlags.put(R.string.edu_settings_item_feedback, FLAG_ONE);
        settingsFlags.put(R.string.edu_settings_category_hotline,FLAG_ONE|FLAG_TWO|FLAG_THIRTY_TWO);

    }
}
