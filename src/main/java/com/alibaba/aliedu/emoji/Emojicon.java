/*
 * Turns each Unicode code point in CODE_POINTS into one Emojicon at the same index of DATA, the
 * list the picker shows.
 */
package com.alibaba.aliedu.emoji;

/**
 * 一个表情：它的Unicode字符串。表情面板列出DATA中的表情，点击后原样插入输入框。
 */
public class Emojicon {

    /**
     * 表情面板中的表情，按Unicode码点
     */
    private static final int[] CODE_POINTS = {
            0x1F604, 0x1F603, 0x1F600, 0x1F60A, 0x263A, 0x1F609, 0x1F60D, 0x1F618,
            0x1F61A, 0x1F617, 0x1F619, 0x1F61C, 0x1F61D, 0x1F61B, 0x1F633, 0x1F601,
            0x1F614, 0x1F60C, 0x1F612, 0x1F61E, 0x1F623, 0x1F622, 0x1F602, 0x1F62D,
            0x1F62A, 0x1F625, 0x1F630, 0x1F605, 0x1F613, 0x1F629, 0x1F62B, 0x1F628,
            0x1F631, 0x1F620, 0x1F621, 0x1F624, 0x1F616, 0x1F606, 0x1F60B, 0x1F637,
            0x1F60E, 0x1F634, 0x1F635, 0x1F632, 0x1F61F, 0x1F626, 0x1F627, 0x1F608,
            0x1F44D, 0x1F44E, 0x1F44C, 0x1F44A, 0x270C, 0x1F44B, 0x1F44F, 0x1F64F,
            0x2764, 0x1F494, 0x1F339, 0x1F382, 0x1F381, 0x1F389, 0x2600, 0x1F319
    };

    /**
     * Declared after CODE_POINTS, since static initialisers run in source order and the loop below
     * reads that array.
     */
    public static final Emojicon[] DATA = new Emojicon[CODE_POINTS.length];

    static {
        for (int i = 0; i < CODE_POINTS.length; i++) {
            // Character.toChars gives two chars for code points above 0xFFFF, such as 0x1F604, and
            // one char for 0x263A.
            DATA[i] = new Emojicon(new String(Character.toChars(CODE_POINTS[i])));
        }
    }

    private final String emoji;

    private Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
