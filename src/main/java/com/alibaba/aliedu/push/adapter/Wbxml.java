package com.alibaba.aliedu.push.adapter;

/**
 * Wireless Binary XML encoding constants. A binary alternative to XML used to
 * reduce the size of XML documents for transmission on wireless devices.
 */
public interface Wbxml {
    // Stream control tags
    public static final int SWITCH_PAGE = 0x00;
    /**
     * Each group of global tokens repeats the low values 0 to 4 with a different pair of top bits
     * (0x00, 0x40, 0x80, 0xC0), and these tokens keep their meaning in every code page.
     */
    public static final int END = 0x01;
    public static final int ENTITY = 0x02;
    /**
     * This token is followed by an inline string ended by a zero byte.
     */
    public static final int STR_I = 0x03;
    public static final int LITERAL = 0x04;

    // Stream control tags with content
    public static final int EXT_I_0 = 0x40;
    public static final int EXT_I_1 = 0x41;
    public static final int EXT_I_2 = 0x42;
    public static final int PI = 0x43;
    public static final int LITERAL_C = 0x44;

    // Stream control tags with varying content
    public static final int EXT_T_0 = 0x80;
    public static final int EXT_T_1 = 0x81;
    public static final int EXT_T_2 = 0x82;
    public static final int STR_T = 0x83;
    public static final int LITERAL_A = 0x84;
    public static final int EXT_0 = 0xC0;
    public static final int EXT_1 = 0xC1;
    public static final int EXT_2 = 0xC2;
    /**
     * This token is followed by a length and then that many raw bytes.
     */
    public static final int OPAQUE = 0xC3;
    public static final int LITERAL_AC = 0xC4;

    // Alias of EXT_I_0
    public static final int EXT_I_0_ALIAS = EXT_I_0;
}
